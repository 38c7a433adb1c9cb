/*
 * The fragment runs a calculator screen in which keypad taps go through keypadClicked to edit
 * methods that splice text into the expression field at the current selection. Every text change
 * fires the text watcher, which re-evaluates through MathExpression and shows the formatted result
 * live. calculate turns the current result into ANS, replaces the expression with it, writes the
 * pair to the history content provider and notifies the hosting activity. Shared preferences keep
 * the expression and cursor, memory, ANS, trig mode and settings across restarts, and onResume
 * starts shake detection that onPause stops. The statusbar shows memory, ANS and trig mode and is
 * hidden when neither memory nor a non-default mode is in use.
 */
package de.melvodor.calculatorng;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannedString;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Receives hearShake callbacks from the ShakeDetector created in onResume; the hosting activity
 * must implement SavedToHistoryListener, which onAttach checks.
 */
public class CalculatorFragment extends Fragment implements ShakeDetector.Listener {
	/**
	 * Serves as the grouping separator in formatted results and is stripped from results before
	 * they go into history, so display grouping never reaches stored values.
	 */
	public final static char GROUPING_SEPERATOR = ' ';
	private final static String LOGTAG = "calc";

	/**
	 * Net count of '(' minus ')' in the expression, recomputed on each text change; the bracket
	 * buttons use it to decide auto-closing and stepping over an existing ')'. Example: "(2+(3"
	 * gives 2.
	 */
	int bracketcount = 0;
	
	private SharedPreferences sharedPref;
	private ViewPager pager;
	private FragmentManager fragmentManager;
	private EditText et_expression;
    private TextView tv_result;
    private ImageButton bt_clear;
    private SavedToHistoryListener mHistoryCallback;
    
    //for undoing a clear
    private Selection undoSelection;
    /**
     * Button that replaces the clear button right after a clear.
     */
    private View undoView;
    /**
     * Text as it was before the last clear; set in clear and written back by undoClear.
     */
    private String undoCache;
    
    private SensorManager mSensorManager;
    private ShakeDetector sd;
    /**
     * Re-read in each onResume; onPause relies on it to know whether sd was started.
     */
    private boolean shake_clear;
    private boolean autosave;
    private boolean saveinvalid;
    
    /**
     * trigModeI indexes this array and is what gets persisted, so the stored number means a
     * position in the enum's declaration order.
     */
    private ExprParser.TrigMode[] trigModes = ExprParser.TrigMode.values();
    private int trigModeI = 0;
	
    /* true if the expression was edited since it was last saved to the history */
    private boolean expression_edited = false;
    
    /**
     * Null after MC in this session, otherwise the running sum; persisted as the raw bits of the
     * double.
     */
    private Double memory;
    private boolean memory_contains_value;
    /**
     * Value of the live evaluation, or null when the expression does not evaluate; calculate and
     * the memory buttons act on this instead of parsing again.
     */
    private Double currentResult;
    private TextView status_M;
    private TextView status_ANS;
    private TextView status_DEG;
    private View statusbar;
    
    private boolean undoVisible = false;
    
    private MathExpression mathExpression; 
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		return inflater.inflate(R.layout.calculator_fragment, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// hide the virtual keyboard
		InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		View v = getActivity().getCurrentFocus();
		if (v != null) {
			inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		
		setHasOptionsMenu(true);
		
		sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		//fill views for caching
		et_expression = (EditText) view.findViewById(R.id.expression);
		tv_result = (TextView) view.findViewById(R.id.result);
		bt_clear = (ImageButton) view.findViewById(R.id.clearbutton); 
		status_M =  (TextView) view.findViewById(R.id.statusbar_M);
		status_ANS =  (TextView) view.findViewById(R.id.statusbar_ANS);
		status_DEG =  (TextView) view.findViewById(R.id.statusbar_DEG);
		statusbar = view.findViewById(R.id.statusbar);
		undoView = view.findViewById(R.id.undo_button);
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			//use an advanced selection possibilities only usable on honeycomb and higher
			et_expression.setRawInputType(InputType.TYPE_CLASS_TEXT);
			et_expression.setTextIsSelectable(true);
		} else { // can not use getSelectionStart/End, disable editing instead
			et_expression.setRawInputType(InputType.TYPE_NULL);
			et_expression.setFocusable(true);
		}
		
		// Text and cursor are read back from preferences only when there is no saved instance
		// state.
		if(savedInstanceState==null) {
			String expression = sharedPref.getString("lastExpression", "");
			et_expression.setText(expression);
			// The text watcher is added below, so the clear button and bracketcount follow the
			// restored text here.
			if (expression.length() > 0) bt_clear.setVisibility(View.VISIBLE);
			bracketcount = getBracketBalance();
			
			//set the cursor to the last position
			try { 
				// Stored positions can lie past the end of the restored text; setSelection then
				// throws IndexOutOfBoundsException and the cursor falls back to the end.
				et_expression.setSelection(sharedPref.getInt("selectionStart", expression.length()),
						sharedPref.getInt("selectionEnd", expression.length()));
			} catch (NullPointerException e) {
				et_expression.setSelection(expression.length());
				e.printStackTrace();
			}
			catch (IndexOutOfBoundsException e) {
				et_expression.setSelection(expression.length());
			}
		}
		
		// init fragment for numpad
		fragmentManager = getChildFragmentManager();
		pager = (ViewPager) view.findViewById(R.id.keypad_container);
		KeypadPagerAdapter kpa = new KeypadPagerAdapter(fragmentManager);
		pager.setAdapter(kpa);
		// On the first page the swipe hint arrow shows again, and it hides as soon as dragging
		// starts. The arrow view is looked up lazily in the scroll-state callback, so before any
		// scroll it is null and onPageSelected swallows the NullPointerException.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			View swipe_arrow = null;
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
		
			@Override
			public void onPageSelected(int position) {
				if (position==0) {
					try { swipe_arrow.setVisibility(View.VISIBLE); } 
					catch (NullPointerException e) {}
				}
			}
		
			@Override
			public void onPageScrollStateChanged(int state) {
				if (swipe_arrow==null) {
					swipe_arrow = pager.getRootView().findViewById(R.id.swipeArrow);
				}
		        if(state==ViewPager.SCROLL_STATE_DRAGGING) {
		        	swipe_arrow.setVisibility(View.GONE);
		        }
			}
		});
		
		// init shake to clear
		mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

		bt_clear.setOnClickListener(
			new View.OnClickListener() {
				  @Override
				  public void onClick(View view) {
				    clear(view);
				  }
			});
			
		undoView.setOnClickListener(
				new View.OnClickListener() {
					  @Override
					  public void onClick(View view) {
						undoClear(view);
					  }
				});
					
		// Every change, from the keypad or from code such as setText, passes through here: the
		// result is re-evaluated, undo is hidden and the bracket balance recomputed; an empty
		// field blanks the result instead.
		et_expression.addTextChangedListener(
			new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Marks the text as unsaved so that clear can autosave it; calculate and
					// saveToDB reset the flag.
					expression_edited = true;
					
					String expression = et_expression.getText().toString();
					if (expression.length() > 0) {
						bt_clear.setVisibility(View.VISIBLE);
						evaluateExpression(expression);
						if (undoVisible==true) showUndo(false);
						bracketcount = getBracketBalance();
					} else {
						bt_clear.setVisibility(View.INVISIBLE);
						tv_result.setText("");
						bracketcount = 0;
					}
				}
		    });
		
		mathExpression = new MathExpression();
		
		// Counts app starts in preferences; for the first three the keypad opens on the second
		// page and slides back to the first after 2000 ms, with a toast explaining the swipe.
		int appStarts = sharedPref.getInt("appStartsCounter", 0);
		SharedPreferences.Editor editor = sharedPref.edit();
		appStarts++;
		editor.putInt("appStartsCounter", appStarts).commit();
		if (sharedPref.getInt("appStartsCounter", 0)<=3) {
			pager.setCurrentItem(1, false);
			//this will switch back to the first page after two seconds
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					pager.setCurrentItem(0, true);
				}
			}, 2000);
			Toast.makeText(getActivity(), R.string.toast_explainswipe, Toast.LENGTH_LONG).show();
		}
		
		//set saved trig mode
		trigModeI = sharedPref.getInt("trigMode", 0);
		// No button view is at hand here, so only the parser and the statusbar receive the
		// restored mode.
		setTrigMode(trigModeI, null);
	}
	
	@Override
	public void hearShake() {
		if (sharedPref.getBoolean("firstshakeexplained", false) == false) {
			shakeToast();
		}
		// clear ignores its argument, so any view does.
		clear(tv_result);
	}
	
	/**
	 * Passes the cursor range together with the text to MathExpression, then shows the result or
	 * blanks it; currentResult mirrors what is shown so calculate and the memory keys use the same
	 * value.
	 */
	private void evaluateExpression(String expression) {
		Selection s = getSelection(et_expression);
		mathExpression.updateExpression(expression, s.start, s.end);			
		Double r = mathExpression.getResult();
		if (r!=null) {
			writeResult(r);
			currentResult = r;
		} else {
			tv_result.setText("");
			currentResult = null;
		}
	}
	
	@Override
	public void onPause() {
		// shake_clear and sd are set together in onResume, so sd exists whenever it is stopped
		// here, and each resume's detector is stopped before the next one starts.
		if (shake_clear) sd.stop(); //release handler
		super.onPause();
	}
	
	@Override
	public void onStop() {
		// Read back in onViewCreated when the fragment starts without saved state.
		sharedPref.edit().putString("lastExpression", et_expression.getText().toString()).commit();
		sharedPref.edit().putInt("selectionStart", et_expression.getSelectionStart()).commit();
		sharedPref.edit().putInt("selectionEnd", et_expression.getSelectionEnd()).commit();	
		super.onStop();
	}
	
	@Override
	public void onResume() {

		super.onResume();
		
		shake_clear = sharedPref.getBoolean("pref_shake", false);
		if (shake_clear) {
			sd = new ShakeDetector(this);
			// The setting is stored as a string; values below 14 are reset to the default 16 and
			// written back. Example: "12" becomes 16 and is saved.
			int sensitivity = Integer.parseInt( sharedPref.getString("pref_shakeSensitivity", "16") );
			if (sensitivity<14) {
				sharedPref.edit().putString("pref_shakeSensitivity", "16").commit();
				sensitivity = 16;
			}
			ShakeDetector.setAccelerationThreshold(sensitivity);
			sd.start(mSensorManager);
		}
		
		//read autosave variable from settings
		autosave = sharedPref.getBoolean("autosave", true);
		saveinvalid = sharedPref.getBoolean("saveinvalid", false);
		
		//check if this activity was started by a calculation widget
		Bundle extras = getActivity().getIntent().getExtras();
		if (extras!=null) {
			String expression = extras.getString("widgetCalculation");
			// The intent keeps its extras, so the widget's expression is taken on the first resume only.
			getActivity().getIntent().removeExtra("widgetCalculation");
			// expression is null when the extras lack this key; the NullPointerException this
			// causes is swallowed.
			try {
				et_expression.setText(expression);
				et_expression.setSelection(expression.length());
			} catch (NullPointerException e) {}
		}
		
		// Memory and ANS are stored as raw double bits in long preferences, and a missing key
		// decodes to 0; a memory of 0 counts as empty and keeps the M entry off the statusbar.
		memory = Double.longBitsToDouble( sharedPref.getLong("memory", Double.doubleToRawLongBits(0)) );
		if (memory!=0) writeToStatusbar(status_M, "M=", memory);
		
		// Seeds the parser with the last successful result so the ANS token works right after a
		// restart.
		mathExpression.parser.ANS = Double.longBitsToDouble( sharedPref.getLong("ANS", Double.doubleToRawLongBits(0)) );
	}
	
	/**
	 * MathExpression receives the current text and selection, deletes, and hands back its text and
	 * the new cursor; setting that text runs the text watcher like any other edit.
	 */
	public void removeLeft() {
		Selection selection = getSelection(et_expression);
		// A cleared expression never reaches mathExpression, which would bring the old one back.
		mathExpression.updateExpression(et_expression.getText().toString(), selection.start, selection.end);
		int cursorPosition = mathExpression.removeLeft(selection.start, selection.end);
		et_expression.setText(mathExpression.expression);
		et_expression.setSelection(cursorPosition);
	}
	
	/**
	 * While undo is visible it takes the clear button's place; hiding undo does not bring the
	 * clear button back, because the text watcher sets it from the text length.
	 */
	private void showUndo(boolean b) {
		undoVisible = b;
		if (b==true) {
			bt_clear.setVisibility(View.GONE);
			undoView.setVisibility(View.VISIBLE);
		}
		else {
			undoView.setVisibility(View.GONE);
		}		
	}
	
	/**
	 * Setting the text fires the watcher, which re-evaluates and hides undo; the selection saved
	 * by clear is then reapplied.
	 */
	public void undoClear(View v) {
		et_expression.setText(undoCache);
		undoSelection.restore(et_expression);
		showUndo(false);
	}

	/**
	 * Keeps the text and selection for undo, autosaves to history when the text changed since the
	 * last save, then empties the field.
	 */
	public void clear(View view) {
		//only clear if there is something in the text field
		if (et_expression.length()>0) {
			Editable expression = et_expression.getText();
			//for undo
			undoCache = expression.toString();
			undoSelection = getSelection(et_expression);
			
			// The shown result text is stored; when it is empty, saveToDB stores the entry only if
			// saveinvalid is set.
			if (autosave && expression_edited) saveToDB(expression.toString(), tv_result.getText().toString());
			expression.clear();

			showUndo(true);

			checkDisableStatusbar();
		}		
		
	}
	
	/**
	 * This only ever hides the statusbar; writeToStatusbar is what makes it visible again.
	 */
	private void checkDisableStatusbar() {
		//hide the statusbar if neither memory nor a non-default trig mode is in use
		if ( (memory==null || memory==0) && trigModeI==0) statusbar.setVisibility(View.GONE);
	}
	
	/**
	 * When the whole text is selected, as calculate leaves it, the selection collapses to the end
	 * so the operator continues the result instead of replacing it. Example: "42" fully selected
	 * plus '+' gives "42+".
	 */
	public void keypadOperatorClicked(CharSequence chars) {
			Selection selection = getSelection(et_expression);
			
			//don't override marked text
			if (selection.start==0 && selection.end==et_expression.length()) {
				et_expression.setSelection(selection.end);
			}
			
			editExpression(chars);
	}
	
	/**
	 * Dispatches by view id; every case except the hyp toggle ends by turning the pager back to
	 * the first page.
	 */
	public void keypadClicked(View view) {
		int id = view.getId();		
		switch (id) {
			// trigonometrics
			case R.id.btnToggleTrigMode:
				changeTrigMode(view);
				break;
			case R.id.btnSin:
				functionClicked(((Button)view).getText());
				break;
			case R.id.btnCos:
				functionClicked(((Button)view).getText());
				break;
			case R.id.btnTan:
				functionClicked(((Button)view).getText());
				break;
			case R.id.btnAtan:
				functionClicked("atan");
				break;
			case R.id.btnAcos:
				functionClicked("acos");
				break;
			case R.id.btnAsin:
				functionClicked("asin");
				break;
			case R.id.btnToggleHyp:
				// Returns before the page reset, so the pager stays where it is.
				return;
			
			// logarithm
			case R.id.btnLn:
				functionClicked("ln");
				break;
			case R.id.btnLg:
				functionClicked("lg");
				break;
			case R.id.btnLb:
				functionClicked("lb");
				break;
			case R.id.btnE:
				editExpression("e");
				break;
				
			//memory buttons
			case R.id.btnMR:
				memoryRecallClicked(view);
				break;
			case R.id.btnMPlus:
				memoryPlusClicked(view);
				break;
			case R.id.btnMMinus:
				memoryMinusClicked(view);
				break;
			case R.id.btnMC:
				memoryClearClicked(view);
				break;
				
			//basic buttons
			case R.id.btnBracketOpen:
				openBracketClicked();
				break;
			case R.id.btnBracketClose:
				closeBracketClicked();
				break;
			case R.id.btnSqr:
				editExpression("^2");
				break;
			case R.id.btnPercent:
				percentclicked(view);
				break;
			case R.id.btnCube:
				editExpression("^3");
				break;
			case R.id.btnPi:
				editExpression("π");
				break;
			case R.id.btnRoot:
				functionClicked("√");
				break;
			case R.id.btnXRoot:
				// The root sign goes in without the digit check, and a bracket is then opened for
				// its argument.
				editExpression("ⁿ√",false);
				openBracketClicked();
				break;
			case R.id.btnExp:
				editExpression("^");
				break;
			case R.id.btnCubeRoot:
				functionClicked("³√");
				break;
				
			// operators
			case R.id.btnPlus:
				keypadOperatorClicked("+");
				break;
			case R.id.btnMinus:
				keypadOperatorClicked("-");
				break;
			case R.id.btnMultiplicate:
				keypadOperatorClicked("×");
				break;
			case R.id.btnDivide:
				keypadOperatorClicked("÷");
				break;
			case R.id.btnCalculate:
				calculate(view);
				break;
				
			//number
			case R.id.btn1:
				editExpression("1");
				break;
			case R.id.btn2:
				editExpression("2");
				break;
			case R.id.btn3:
				editExpression("3");
				break;
			case R.id.btn4:
				editExpression("4");
				break;
			case R.id.btn5:
				editExpression("5");
				break;
			case R.id.btn6:
				editExpression("6");
				break;
			case R.id.btn7:
				editExpression("7");
				break;
			case R.id.btn8:
				editExpression("8");
				break;
			case R.id.btn9:
				editExpression("9");
				break;
			case R.id.btn0:
				editExpression("0");
				break;
			case R.id.btnDecimalSeparator:
				editExpression(".");
				break;
			//advanced math
			case R.id.btnMOD:
				editExpression("MOD");
				break;
			case R.id.btnABS:
				functionClicked("ABS");
				break;
			case R.id.btnFactorial:
				editExpression("!");
				break;
			case R.id.btnNCr:
				editExpression("nCr");
				break;
			case R.id.btnNPr:
				editExpression("nPr");
				break;			
	
			case R.id.btnDelete:
				removeLeft();
				break;

		}
		
		if (pager.getCurrentItem()!=0) pager.setCurrentItem(0);
	}
	
	/**
	 * Inserts the function name, with × in front when a digit precedes, then opens a bracket.
	 * Example: after "2", sin gives "2×sin(" or, with autoclose, "2×sin()".
	 */
	public void functionClicked(CharSequence chars) {
		if (pager.getCurrentItem()!=0) pager.setCurrentItem(0);
		editExpression(chars,true);
		openBracketClicked();
	}
	
	public void percentclicked(View view) {
		editExpression("%");
	}
	
	/**
	 * Replaces the current selection with chars. When checkmultiply is set and a digit precedes, ×
	 * is inserted first and the local selection shifts by one so the replacement lands after it.
	 */
	protected void editExpression(SpannedString chars, boolean checkmultiply) {
		Selection selection = getSelection(et_expression);
		
		//insert a multiplication sign if the preceding char is a digit
		if (selection.start>0 && checkmultiply) {
			Character chbeforecursor = et_expression.getText().charAt(selection.start-1);
			if ( Character.isDigit(chbeforecursor) ) {
				et_expression.getText().insert(selection.start,"×");
				selection.start++; selection.end++;
			}
		}
		
		et_expression.getText().replace(selection.start,selection.end,chars);
		//selection length may be zero
		if (selection.end>selection.start) et_expression.setSelection(selection.start + chars.length());
	}

	protected void editExpression(CharSequence chars) {
		editExpression(SpannedString.valueOf(chars), false);
	}
	
	protected void editExpression(CharSequence chars, boolean checkmultiply) {
		editExpression(SpannedString.valueOf(chars), checkmultiply);
	}

	/**
	 * Inserts the literal ANS token, replacing any number the cursor sits in, and writes ANS to
	 * the statusbar, which also makes the statusbar visible.
	 */
	public void pasteANS() {
		pasteMemory("ANS");
		writeToStatusbar(status_ANS, "ANS="+mathExpression.getANS());
	}
	
	
	/**
	 * When built by getSelection, start is the lower bound; restore writes the pair back onto a
	 * field.
	 */
	private static class Selection {
		int start;
		int end;
		
		public Selection(int start, int end) {
			this.start = start;
			this.end = end;
		}
			
		public void restore(EditText et) {
			et.setSelection(start, end);
		}
	}
	
	/**
	 * The start can be past the end when a selection is dragged backwards, so the pair is ordered.
	 * Example: start 7 and end 3 give 3..7.
	 */
	private Selection getSelection(EditText e) {
		int se = et_expression.getSelectionEnd();
		int ss = et_expression.getSelectionStart();
		
		int sl = Math.min(se,ss);
		int sr = Math.max(se,ss);
		return new Selection(sl,sr);
	}
	
	/**
	 * With a bare cursor, "()" is inserted when autoclose is on, brackets are not over-closed and
	 * the cursor is at the end or before ')'; otherwise a single "(" goes in. With a selection,
	 * the selection is wrapped in brackets.
	 */
	public void openBracketClicked() {
		//insert bracket at selection(es)
		Selection selection = getSelection(et_expression);
		
		if (selection.start==selection.end) {
						
			//3(
			if (selection.start>0) {
				Character chbeforecursor = et_expression.getText().charAt(selection.start-1);
				if ( Character.isDigit(chbeforecursor) ) {
					editExpression("×");
					// editExpression moved the cursor past the ×, so the local copy shifts to
					// match.
					selection.start++; selection.end++;
				}
			}
			
			//autoclose braces
			if (sharedPref.getBoolean("pref_bracesAutoClose", true) && bracketcount>=0 &&
					(selection.start == et_expression.length() ||
					et_expression.getText().charAt(selection.end)==')' ))
			{
				editExpression("()");
				// Puts the cursor between the pair. Example: "3" with the cursor at the end
				// becomes "3×()" with the cursor at 3.
				et_expression.setSelection(selection.start+1);
			} else {
				editExpression("(");
			}
			
		} else {
			// The "(" goes in first and shifts the end by one. Example: "1+2" selected as 0..3
			// becomes "(1+2)" with the cursor at 5.
			et_expression.getText().insert(selection.start, "(");
			et_expression.getText().insert(selection.end+1, ")"); //end+1 for added bracket
			et_expression.setSelection(selection.end+2);
		}
	}
	
	/**
	 * With balanced brackets and a bare cursor right before ')', as autoclose leaves it, the
	 * cursor steps over that bracket instead of adding another. Example: "sin(30)" with the cursor
	 * before ')' moves the cursor past it.
	 */
	public void closeBracketClicked() {
		Log.i(LOGTAG, "bc: "+bracketcount);
		Selection s = getSelection(et_expression);
		if (bracketcount == 0 && s.start == s.end &&
				s.end<et_expression.length() && et_expression.getText().charAt(s.end)==')' ) {
			et_expression.setSelection(s.end+1);
		} else editExpression(")");
	}

	/**
	 * The value goes in as Java's plain double text, such as "5.0", not the formatted display.
	 */
	public void memoryRecallClicked(View v) {
		if (memory!=null) {
			pasteMemory(String.valueOf(memory));
		}
	}
	
	/**
	 * The parameter shadows the field and is the text to insert. The range widens over adjacent
	 * digits and dots on both sides before deletion. Example: "12+3.4" with the cursor after '3'
	 * loses "3.4", and the text goes in at index 3.
	 */
	protected void pasteMemory(String memory) {
		int start, end;

		Editable e = et_expression.getText();
		Selection s = getSelection(et_expression);
		
		//check if we have to remove a previous number
		if (e.length()>0) {
			start = s.start;
			end = s.end;
			//find first char in number sequence
			while (start>0 && (Character.isDigit(e.charAt(start-1)) || e.charAt(start-1)=='.'))
				start--;
			//find end of number sequence
			while (end<e.length() && (Character.isDigit(e.charAt(end)) || e.charAt(end)=='.'))
				end++;
			e.delete(start, end);
		}
				
		editExpression(memory);
	}
	
	/**
	 * Memory becomes null for this session, but 0 is stored, which onResume treats as empty.
	 */
	public void memoryClearClicked(View v) {
		memory = null;
		status_M.setText("");
		
		checkDisableStatusbar();
		sharedPref.edit().putLong("memory", Double.doubleToRawLongBits(0)).commit();
	}
	
	public void memoryPlusClicked(View v) {
		memoryOperation('+');
	}
	
	public void memoryMinusClicked(View v) {
		memoryOperation('-');
	}
	
	/**
	 * Acts only while a result is shown, adding currentResult or its negation to memory; the sum
	 * is shown and persisted. Example: memory 5 and result 3 with M- give 2.
	 */
	private void memoryOperation(char operator) {
		if (tv_result.length()>0) {
			Double m = currentResult;
			if (operator == '-') m *= -1;
			if (memory!=null) memory += m;
			else memory = m;
			
			writeToStatusbar(status_M, "M=", memory);
			
			sharedPref.edit().putLong("memory", Double.doubleToRawLongBits(memory)).commit();
			
			checkDisableStatusbar();
		}
	}
	
	
	/**
	 * Nonzero values strictly between -1e-11 and 1e-11 use scientific notation, as do values above
	 * about 1e12 with grouping or 1e14 without; others print with up to twelve decimals. Example:
	 * 1234.5 with grouping gives "1 234.5" where the decimal sign is '.'.
	 */
	private String formatResult(double number, boolean grouping, Locale locale) {
		String formatter;
		//set minimum and maximum threshold
		if (number!=0 && number<0.00000000001 && number >-0.00000000001)
			formatter = "0.#######E0";
		else if (grouping) {
			if (number>9.999999999999E11)
				formatter = "0.#######E0";
			else formatter = ",##0.############";
		} else {
			if (number>9.99999999999999E13)
				formatter = "0.#######E0";
			else formatter = "0.############";
		}
		
		// The locale supplies the decimal sign, and the grouping separator is forced to a space.
		DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(locale);
		symbols.setGroupingSeparator(GROUPING_SEPERATOR);
		
		DecimalFormat f = (DecimalFormat) NumberFormat.getInstance(locale);
		f.applyPattern(formatter);	
		f.setDecimalFormatSymbols(symbols);
		
		return f.format(number);
	}
	
	/**
	 * Display text follows the device locale.
	 */
	private String formatResult(double number, boolean grouping) {
		return formatResult(number, grouping, Locale.getDefault());
	}

	
	private void writeResult(double result) {
		String formattedResult = formatResult(result, sharedPref.getBoolean("thousandssep", false));
		tv_result.setText(formattedResult);
	}
	
	/**
	 * An empty expression does nothing; otherwise a history entry is written even without a
	 * result, subject to saveinvalid in saveToDB.
	 */
	public void calculate(View v) {
		String expression = et_expression.getText().toString();
		String resultForDB = "";
		
		if (expression.length()>0) {
			
			if (currentResult!=null) {
				// Locale.ROOT gives a '.' decimal sign and no grouping, so the text can go back
				// into the expression and be parsed again.
				resultForDB = formatResult(currentResult, false, Locale.ROOT);
				// NaN and infinite results neither become ANS nor replace the expression.
				if (!currentResult.isNaN() && currentResult!=Double.NEGATIVE_INFINITY && 
						currentResult!=Double.POSITIVE_INFINITY) {
					try {
						mathExpression.parser.ANS = currentResult;
					} catch (NullPointerException e) {
						return;
					}
					// The ANS text follows every result, also while the statusbar is hidden, so
					// that it is not stale when the statusbar shows again.
					status_ANS.setText("ANS="+mathExpression.getANS());
					
					// setText runs the watcher, which evaluates the result text; selectAll lets
					// the next digit replace it while operators continue it.
					et_expression.setText(resultForDB);
					et_expression.selectAll();
					
					//quick save ANS (if a calculation was successful)
					sharedPref.edit().putLong("ANS", Double.doubleToRawLongBits(mathExpression.getANS())).commit();
				}
				
			} 
			expression_edited = false;
			saveToDB(expression, resultForDB);	
		}
	}

	/**
	 * Grouping spaces are removed from the result, the row goes through the history content
	 * provider, and the hosting activity is called back. With saveinvalid set, an empty result is
	 * still stored.
	 */
	private void saveToDB(String expression, String result) {
		if (result!=null && result.length()>0 || saveinvalid) {
			ContentResolver db = getActivity().getContentResolver();
			ContentValues values = new ContentValues();
			values.put("expression",expression);
			values.put("result",result.replace(String.valueOf(GROUPING_SEPERATOR), ""));
			db.insert(HistoryProvider.CONTENT_URI, values);
			// reset expression_edited to prevent duplicates
			expression_edited = false;
			mHistoryCallback.onSavedToHistory();
		}
	}
	
	/**
	 * The flag makes the explanation appear on the first shake only.
	 */
	private void shakeToast() {
		Toast.makeText(getActivity(), R.string.toast_firstshake, Toast.LENGTH_LONG).show();
		sharedPref.edit().putBoolean("firstshakeexplained", true).commit();
	}

	/**
	 * Blanks the result and steps to the next mode, with the last one wrapping to index 0;
	 * setTrigMode re-evaluates any text under the new mode.
	 */
	public void changeTrigMode(View view) {
		tv_result.setText("");
		trigModeI = (trigModeI+1) % trigModes.length;
		setTrigMode(trigModeI, (Button)view);
		sharedPref.edit().putInt("trigMode", trigModeI).commit();
	}
	
	/**
	 * The parameter shadows the field. Showing the mode makes the statusbar visible, and
	 * checkDisableStatusbar may hide it again when the mode is index 0 and memory is empty.
	 */
	private void setTrigMode(int trigModeI, Button b) {
		mathExpression.trigMode = trigModes[trigModeI];
		if (b!=null) b.setText(trigModes[trigModeI].toString());
		writeToStatusbar(status_DEG, trigModes[trigModeI].toString());
		
		if (et_expression.length()>0) evaluateExpression(et_expression.getText().toString());
		checkDisableStatusbar();
	}
	
	public String getTrigModeName() {
		Log.d("trigModeDebug","call gTMN: "+trigModeI);
		return trigModes[trigModeI].toString();
	}
	
	/**
	 * History text goes in at the cursor without the digit check.
	 */
	public void onHistoryDataSelected(String data) {
		editExpression(data);
	}
	
	/**
	 * Counts every bracket regardless of order, so ")(" gives 0; the result is negative when
	 * closing brackets outnumber opening ones.
	 */
	private int getBracketBalance() {
		int bracketcount = 0;
		Editable expr = et_expression.getText();
		for(int i = 0; i<expr.length(); i++) {
			if(expr.charAt(i) == '(') bracketcount++;
			else if(expr.charAt(i) == ')') bracketcount--;
		}
		return bracketcount;
	}
	
	private void writeToStatusbar(TextView tv, CharSequence text) {
		statusbar.setVisibility(View.VISIBLE);
		tv.setText(text);
	}
	
	/**
	 * A null number makes formatResult throw on unboxing; the exception is swallowed, so nothing
	 * is written and the statusbar stays as it was.
	 */
	private void writeToStatusbar(TextView tv, CharSequence prefix, Double number) {
		try {
			writeToStatusbar(tv, prefix + formatResult(number,false));
		} catch (NullPointerException e) {}
	}
	
	/**
	 * Implemented by the hosting activity and called after each history insert so it can react to
	 * the new entry.
	 */
	public interface SavedToHistoryListener {
		void onSavedToHistory();
	}
	
	/**
	 * Casting at attach time makes a wrong host fail at once with a clear message instead of later
	 * in saveToDB.
	 */
	@Override
	public void onAttach(Activity activity) {
		try {
			mHistoryCallback = (SavedToHistoryListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement SavedToHistoryListener");
		}
	    super.onAttach(activity);
	}
	
}
