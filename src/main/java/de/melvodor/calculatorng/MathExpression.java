/*
 * Holds the expression text and cursor, and evaluates the expression with an ANTLR parser.
 * updateExpression must be called first, because the expression and token stream start as null.
 * Every change rebuilds the lexer and token stream. Edits replace the selected range, adding "×"
 * after a digit if asked. removeLeft deletes whole non-number tokens. calculate first tries fast
 * SLL prediction and retries with full LL after a bail-out. getResult turns any failure into null.
 */
package de.melvodor.calculatorng;

import android.util.Log;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.BailErrorStrategy;
import org.antlr.v4.runtime.CommonToken;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.atn.PredictionMode;
import org.antlr.v4.runtime.misc.ParseCancellationException;

public class MathExpression {
    /**
     * The parser is built once with no parse tree and a BailErrorStrategy, so the first syntax
     * error throws instead of being recovered.
     */
    ExprParser parser;
    protected StringBuilder expression;
    /**
     * Cursor range. updateExpression sets it, and editExpression shifts it when it inserts "×".
     */
    int selection_start, selection_end;
    ExprParser.TrigMode trigMode;

    private ExprLexer lexer;
    private CommonTokenStream tokenstream;
    private static final int TKTYPE_CLOSINGBRACKET = ExprLexer.CLOSE;
    private static final int TKTYPE_OPENBRACKET = ExprLexer.OPEN;

    MathExpression() {
        // create parser
        trigMode = ExprParser.TrigMode.DEG;
        parser = new ExprParser(null);
        parser.setBuildParseTree(false);
        parser.setErrorHandler(new BailErrorStrategy());
    }

    void updateExpression(String expression, int selection_start, int selection_end) {
        this.expression = new StringBuilder(expression);
        this.selection_start = selection_start;
        this.selection_end = selection_end;
        updateLexer();
    }

    Double getANS() {
        return parser.ANS;
    }

    /**
     * Errors from calculate, including a failed LL retry, end up here, so a null result means no
     * value could be computed.
     */
    Double getResult() {
        try {
            return calculate();
        } catch (RecognitionException e) {
            System.out.println(e);
        }
        catch (RuntimeException e) {
            System.out.println("-e-e-e--------------------------------------");
            System.out.println(e);
        }
        return null;
    }

    private CommonToken getTokenAtPosition(int position) {
        CommonToken token_at_pos;
        try {
            // Besides logging, getNumberOfOnChannelTokens fills the lazily loaded token stream.
            // Without it, getTokens below could return an empty list for a newly built stream.
            Log.d("getTokenAtPosition", "Size: " + tokenstream.getNumberOfOnChannelTokens());
        }
        catch (Exception e) {}
        for (Token t : tokenstream.getTokens()) {
            token_at_pos = (CommonToken) t;

            // Start and stop indexes are inclusive. In "12+sin", the token "sin" spans 3 to 5, so
            // positions 3, 4 and 5 all return it.
            if (position>=token_at_pos.getStartIndex() && position<=token_at_pos.getStopIndex()) {
                Log.d("getTokenAtPosition: ", token_at_pos.getText() + " # Tokentype: " + token_at_pos.getType());
                return token_at_pos;
            }
        }

        return null;
    }

    private void updateLexer() {
        // A new lexer and stream over the current text. calculate hands this stream to the reused
        // parser.
        lexer = new ExprLexer(new ANTLRInputStream(expression.toString()));
        tokenstream = new CommonTokenStream(lexer);
    }

    protected String editExpression(String chars, int selection_start, int selection_end, boolean checkmultiply) {
        // checkmultiply: add multiplication sign if new input directly follows a digit
        if (selection_start>0 && checkmultiply) {

            Character chbeforecursor = expression.charAt(selection_start-1);

            if (Character.isDigit(chbeforecursor)) {
                // Example: "12" with the cursor at 2 and input "sin(" gives "12×sin(". The fields
                // and the local range both move right by one, so the replace lands after the "×".
                expression.insert(selection_start, "×");
                this.selection_start++;
                this.selection_end++;
                selection_start++;
                selection_end++;
            }
        }
        // When start equals end this is a plain insert at the cursor. Otherwise the selected text
        // is overwritten.
        expression.replace(selection_start, selection_end, chars);
        updateLexer();
        return expression.toString();
    }

    private String editExpression(String chars, int selection_start, int selection_end) {
        return editExpression(chars, selection_start, selection_end, false);
    }

    private Double calculate() throws RecognitionException {
        // The trig mode is copied on each evaluation, so a mode change takes effect at the next
        // calculation.
        parser.trigMode = trigMode;
        parser.setInputStream(tokenstream);
        parser.removeErrorListeners(); // remove ConsoleErrorListener
        parser.getInterpreter().setPredictionMode(PredictionMode.SLL);
        try {
            // SLL prediction is tried first because it is faster. Under BailErrorStrategy, any
            // failure throws ParseCancellationException.
            return parser.eval().v;
        } catch (RuntimeException ex) {
            Log.d("ex", ex.toString());
            if (ex.getClass() == ParseCancellationException.class) {
                // The stream is rewound to its first token, and the input is parsed again with
                // full LL prediction. This can succeed where SLL failed. A real syntax error
                // throws again and reaches getResult. The exact class checks mean that subclasses
                // of these exceptions are not retried and yield null.
                tokenstream.reset();
                parser.getInterpreter().setPredictionMode(PredictionMode.LL);
                return parser.eval().v;
            } else if (ex.getClass() == RuntimeException.class && ex.getCause() instanceof RecognitionException) {
                tokenstream.reset();
                parser.getInterpreter().setPredictionMode(PredictionMode.LL);
                return parser.eval().v;
            }
        }
        catch (NoSuchMethodError e) {
            System.out.println(e);
        }
        catch (Exception e) {
            Log.d("a", e.toString());
        }
        return null;
    }

    /**
     * Deletes the selection, or the token left of the cursor, widened to whole tokens, and returns
     * the new cursor position. Number tokens (INT and FLOAT) are never widened, so they lose one
     * character at a time.
     */
    public int removeLeft(int selection_start, int selection_end) {
        Log.d("removeLeft", "s_start=" + String.valueOf(selection_start)  + " - s_end: " + String.valueOf(selection_end));

        // selection_end of 0 means the cursor is at the start with no selection, so nothing can be
        // deleted.
        if (selection_end==0) {
            return 0;
        }

        boolean range_selected = (selection_end != selection_start);
        CommonToken tkStart=null, tkEnd;

        if (selection_start>0) {
            // With a range, the token at the start of the range is examined. With a plain cursor,
            // the token just left of it is examined.
            if (range_selected)
                tkStart = getTokenAtPosition(selection_start);
            else
                tkStart = getTokenAtPosition(selection_start-1);

            if (tkStart != null && (tkStart.getType() < ExprLexer.INT || tkStart.getType() > ExprLexer.FLOAT)) {
                selection_start = tkStart.getStartIndex();
            }
            else if (!range_selected) {
                // For a number token, or a position with no token, the start moves back one
                // character, so only that character is deleted.
                selection_start--; // nothing deleted, set cursor to new pos
            }
        }

        if (!range_selected && tkStart != null) {
            // handle empty brackets
            boolean done = false;
            // Example: "2×()" with the cursor at 3 finds "(" at 2 and moves the start to 2. Since
            // a ")" follows, the end becomes 4, and both brackets are deleted, leaving "2×".
            if (tkStart.getType() == TKTYPE_OPENBRACKET && selection_start < expression.length() - 1 &&
                    expression.charAt(selection_start + 1) == ')') {
                Log.d("removeLeft", "here");
                selection_end++;

                done = true;
            }
            // Example: "2×()" with the cursor at 4 finds ")" right after "(". Only the ")" is
            // deleted, leaving "2×(" and skipping the widening below.
            if (tkStart.getType() == TKTYPE_CLOSINGBRACKET && expression.length() > 1 && selection_start > 0
                    && expression.charAt(selection_start - 1) == '(') {
                done = true;
            }

            // handle non-multichar
            if (!done && (tkStart.getType() < ExprLexer.INT || tkStart.getType() > ExprLexer.FLOAT)) {
                // A non-number token is deleted whole, from its first character to the character
                // after its last.
                selection_end = tkStart.getStopIndex() + 1;
            }
        } else {
            // For a range, the end is widened to the end of the token it falls in, unless that
            // token is a number.
            tkEnd = getTokenAtPosition(selection_end - 1);
            if (tkEnd != null) {
                if (tkEnd.getType() < ExprLexer.INT || tkEnd.getType() > ExprLexer.FLOAT) {
                    selection_end = tkEnd.getStopIndex() + 1;
                }
            }
        }

        try {
            Log.d("removeLeft", "toDelete: " + String.valueOf(selection_start) + ":" + String.valueOf(selection_end));
            // Out-of-range positions leave the text unchanged. The lexer is still rebuilt, and the
            // start position is still returned.
            expression.delete(selection_start, selection_end);
        } catch (IndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }
        updateLexer();

        // The new cursor sits where the deleted text began.
        return selection_start;
    }
}
