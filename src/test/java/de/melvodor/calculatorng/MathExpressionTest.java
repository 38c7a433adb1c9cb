/*
 * Checks how MathExpression evaluates text and edits it around a cursor. For evaluation, each
 * check builds a fresh instance, sets its trig mode, fixes the parser's ANS, feeds the text
 * through updateExpression and reads getResult, where null means the text has no value. The
 * editing checks seed the text and a selection, call editExpression or removeLeft, and then
 * inspect the returned cursor and the expression buffer.
 */
package de.melvodor.calculatorng;

import static org.junit.Assert.*;

import de.melvodor.calculatorng.ExprParser.TrigMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The grammar's rules and MathExpression's deletion of tokens. */
@RunWith(RobolectricTestRunner.class)
public class MathExpressionTest {

	private static MathExpression expression(String text, int selectionStart, int selectionEnd) {
		MathExpression m = new MathExpression();
		m.updateExpression(text, selectionStart, selectionEnd);
		return m;
	}

	/**
	 * A fresh instance per call keeps the trig mode, ANS and text of one check from leaking into
	 * the next.
	 */
	private static Double eval(String text, TrigMode trigMode) {
		MathExpression m = new MathExpression();
		m.trigMode = trigMode;
		// Fixing ANS at 4.0 is what makes "ANS×2" expect 8.0.
		m.parser.ANS = 4.0;
		m.updateExpression(text, 0, 0);
		return m.getResult();
	}

	/**
	 * Takes alternating text and expected value; each value must be a boxed Double, or the cast
	 * throws ClassCastException.
	 */
	private static void assertValues(TrigMode trigMode, Object... textsAndValues) {
		for (int i = 0; i < textsAndValues.length; i += 2) {
			String text = (String) textsAndValues[i];
			Double value = eval(text, trigMode);
			// Checked first so that a missing result fails with its text, instead of throwing a
			// NullPointerException when the value is unboxed below.
			assertNotNull(text, value);
			// JUnit's double comparison treats NaN as equal to NaN and infinity as equal to
			// infinity, so those can be expected values here.
			assertEquals(text, (Double) textsAndValues[i + 1], value, 1e-12);
		}
	}

	@Test
	public void operatorsBindByPrecedence() {
		// "-2^2" giving -4 requires power to bind tighter than unary minus, "2^3^2" giving 512
		// (2^9) requires right associativity, and "3(4)" requires implicit multiplication.
		assertValues(TrigMode.DEG, "2+3×4", 14.0, "2-3-4", -5.0, "8÷4÷2", 1.0, "-2^2", -4.0,
				"2^3^2", 512.0, "2^-1", 0.5, "2×-3", -6.0, "(2+3)×4", 20.0, "7MOD3", 1.0, "3(4)", 12.0,
				"2π", 2 * Math.PI, "e", Math.E, "ANS×2", 8.0, "1÷0", Double.POSITIVE_INFINITY);
	}

	@Test
	public void numbersAsTheKeypadAndTheFormatterWriteThem() {
		assertValues(TrigMode.DEG, "1.0E-5", 1e-5, "1E12", 1e12, "2.", 2.0, ".5", 0.5, "15.0", 15.0);
	}

	@Test
	public void postfixOperatorsAndCombinatorics() {
		// "-1!" giving -1 means the factorial binds before the minus, as -(1!). "171!" overflows a
		// double to infinity. A non-integer factorial and r greater than n both give NaN.
		assertValues(TrigMode.DEG, "5!", 120.0, "0!", 1.0, "2.5!", Double.NaN, "-1!", -1.0,
				"171!", Double.POSITIVE_INFINITY, "50%", 0.5, "5nCr2", 10.0, "5nPr2", 20.0,
				"2nCr5", Double.NaN);
	}

	@Test
	public void functionsTakeWhatFollows() {
		// "√16" shows that a function without brackets takes the operand that follows. "sin(30)^2"
		// giving 0.25 shows that the power applies to the function's result.
		assertValues(TrigMode.DEG, "√(16)", 4.0, "√16", 4.0, "³√(27)", 3.0, "3ⁿ√(8)", 2.0,
				"ABS(-3)", 3.0, "ln(e)", 1.0, "lg(1000)", 3.0, "lb(8)", 3.0, "sinh(0)", 0.0,
				"cosh(0)", 1.0, "tanh(0)", 0.0, "sin(30)^2", 0.25);
	}

	@Test
	public void trigonometryFollowsTheMode() {
		assertValues(TrigMode.DEG, "sin(30)", 0.5, "tan(45)", 1.0, "asin(1)", 90.0);
		// A delta of 0 requires degree conversion to give exactly zero, not the tiny nonzero value
		// of Math.cos(Math.PI / 2).
		assertEquals(0.0, eval("cos(90)", TrigMode.DEG), 0);
		assertValues(TrigMode.RAD, "sin(π÷2)", 1.0, "atan(1)", Math.PI / 4);
		assertValues(TrigMode.GRAD, "sin(100)", 1.0, "acos(0)", 100.0);
	}

	@Test
	public void halfTypedOrUnknownInputHasNoResult() {
		// Each text is either incomplete (a trailing operator, an exponent with no digits, empty
		// or unmatched brackets, ⁿ√ with no index) or unknown.
		for (String text : new String[] { "12+", "2E", "()", "sin(", "3)", "2×", "ⁿ√(8)", "x", "" })
			assertNull(text, eval(text, TrigMode.DEG));
	}

	@Test
	public void editExpressionPutsTheInputAfterTheAddedMultiplication() {
		assertEquals("2×π", expression("2", 1, 1).editExpression("π", 1, 1, true));
	}

	@Test
	public void removeLeftDeletesNumbersByCharacterAndOtherTokensWhole() {
		MathExpression m = expression("1.5E3", 5, 5);
		// removeLeft returns the new cursor. Inside a number, only one character goes, so 5
		// becomes 4.
		assertEquals(4, m.removeLeft(5, 5));
		assertEquals("1.5E", m.expression.toString());
		m = expression("2()", 2, 2);
		// With the cursor between empty brackets, both brackets go and the cursor lands at 1.
		assertEquals(1, m.removeLeft(2, 2));
		assertEquals("2", m.expression.toString());
		m = expression("12+sin(3)", 4, 5);
		// A selection inside "sin" removes the whole function name and leaves the cursor at 3,
		// just after "+".
		assertEquals(3, m.removeLeft(4, 5));
		assertEquals("12+(3)", m.expression.toString());
		// At position 0 nothing is left of the cursor, so the text is unchanged.
		assertEquals(0, m.removeLeft(0, 0));
		assertEquals("12+(3)", m.expression.toString());
	}
}
