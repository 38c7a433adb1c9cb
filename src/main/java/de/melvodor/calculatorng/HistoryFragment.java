package de.melvodor.calculatorng;

/**
 * The history screen that CalculatorNg shows; BaseHistoryFragment holds its behaviour.
 */
public class HistoryFragment extends BaseHistoryFragment {
}
