/*
 * Inflates one of two keypad layouts, chosen by the "keypad" argument, and wires its buttons to
 * the parent fragment. It must be a child of a CalculatorFragment, because getParentFragment is
 * cast to that type. Each long-press action is attached only if its button exists in the layout.
 * Delete clears the expression, calculate pastes the previous answer, and the exponent button
 * inserts "E". On the advanced keypad, a hyperbolic toggle switches the sin, cos and tan buttons
 * between circular and hyperbolic names.
 */
package de.melvodor.calculatorng;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

public class KeypadFragment extends Fragment {
    static final int KEYPAD_DEFAULT = 0;
    private int keypadId;
    private Button sinButton;
    private Button cosButton;
    private Button tanButton;

    /**
     * Tag and text change together so each button stays consistent. The three button fields are
     * assigned only in onCreateView, and only when the toggle exists, which is also the only case
     * where this listener is attached.
     */
    CompoundButton.OnCheckedChangeListener toggleButtonListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        sinButton.setTag("sinh");
                        sinButton.setText("sinh");
                        cosButton.setTag("cosh");
                        cosButton.setText("cosh");
                        tanButton.setTag("tanh");
                        tanButton.setText("tanh");
                    } else {
                        sinButton.setTag("sin");
                        sinButton.setText("sin");
                        cosButton.setTag("cos");
                        cosButton.setText("cos");
                        tanButton.setTag("tan");
                        tanButton.setText("tan");
                    }
                }
            };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must not be null. KeypadPagerAdapter passes position+1, so page 0 gives 1
        // and the default layout, and page 1 gives 2 and the advanced one. Any value other than 1
        // picks the advanced layout.
        int keypad = getArguments().getInt("keypad");
        // create requested keypad
        if (keypad != 1)
            keypadId = R.layout.keypadadv_fragment;
        else
            keypadId = R.layout.keypaddef_fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(keypadId, container, false);

        // hyperbolics button for advanced keypad
        if (keypadId == R.layout.keypadadv_fragment) {
            ToggleButton tbHyp = (ToggleButton) v.findViewById(R.id.btnToggleHyp);

            // The toggle may be missing from the advanced layout. The sin, cos and tan fields are
            // then left unset, and no listener is attached that would use them.
            if (tbHyp != null) {
                sinButton = (Button) v.findViewById(R.id.btnSin);
                cosButton = (Button) v.findViewById(R.id.btnCos);
                tanButton = (Button) v.findViewById(R.id.btnTan);
                tbHyp.setOnCheckedChangeListener(toggleButtonListener);
            }

        }

        // register long click listener ("Backspace" / clear)
        final CalculatorFragment main = (CalculatorFragment) getParentFragment();
        View deleteButton = v.findViewById(R.id.btnDelete);
        if (deleteButton != null) {
            // Returning true consumes the long press, so the button's normal click is not also
            // performed.
            deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    main.clear(null);
                    return true;
                }
            });
        }

        // register long click listener ("=" / paste previous result)
        View bt_calculate = v.findViewById(R.id.btnCalculate);
        if (bt_calculate != null) {
            // Like the delete button, the long press here is consumed, so the ordinary "=" click
            // does not run as well.
            bt_calculate.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    main.pasteANS();
                    return true;
                }
            });
        }

        // register long click listener ("×10^" / exponential notation)
        View bt_exp = v.findViewById(R.id.btnExp);
        if (bt_exp != null) {
            bt_exp.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    main.editExpression("E");
                    return true;
                }
            });
        }

        // set button label to current trig mode
        Button bt_trigMode = (Button) v.findViewById(R.id.btnToggleTrigMode);
        if (bt_trigMode != null) {
            // The label is set once, at inflation, from the parent's current trig mode.
            bt_trigMode.setText(main.getTrigModeName());
        }

        return v;
    }

}
