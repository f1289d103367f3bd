package jalnobex;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import components.ComponentBase;

import params.SCSimpleParam;

import utilities.MyExecuteLater;
import utilities.SatelliteDialog;

/**
 * The Parameter Report: every element of the circuit, in strip order, with the value each of its
 * parameters shows. The dialog is built on first use and refreshed after every sweep.
 */
public class ParamsReport {
	public static SatelliteDialog	dialog;
	/**
	 * Built in the same step as dialog, so report is non-null whenever dialog is.
	 */
	static JTextArea				report;

	/**
	 * The dialog is built once. Every call refreshes it, then resizes it to half the frame and
	 * centres it over the frame.
	 */
	public static void showParamsReport() {
		if (dialog == null) {
			dialog = new SatelliteDialog(GBL.theFrame, "Parameter Report");
			report = new JTextArea();
			report.setEditable(false);
			report.setFont(PreferencesMenu.getDialogFont());
			dialog.add(new JScrollPane(report));
		}
		// The text is refreshed on every show, not only on the first, so a reopened dialog gets
		// the current values queued.
		generateParamsReportScreenContents();
		dialog.setVisible(true);
		ExtraInfoReport.placeOverFrame(dialog);
	}

	/**
	 * Nothing is done until the report has been shown once. The text is built and set on the
	 * Swing thread, since the sweep may end on another thread.
	 */
	public static void generateParamsReportScreenContents() {
		if (dialog == null) {
			return;
		}
		MyExecuteLater.later("ParamsReport", () -> {
			report.setText(contents());
			// Back to the top, so each refresh opens on the first element rather than where the
			// new text ends.
			report.setCaretPosition(0);
		});
	}

	/**
	 * One line per element (its label in the strip), then one indented line per parameter:
	 * "name = shown value". A defined parameter shows its last value, then its definition in
	 * parentheses.
	 */
	static String contents() {
		StringBuilder sb = new StringBuilder();
		// Before the circuit menu exists the report is empty rather than failing.
		if (GBL.theCircuitMenu == null) {
			return "";
		}
		for (ComponentBase cb : GBL.theCircuitMenu.getDisplayOrder()) {
			sb.append(cb.getSweeperLabel()).append('\n');
			for (SCSimpleParam sp : cb.getParamList()) {
				String text = sp.field.getText();
				sb.append("    ").append(sp.getLabelText()).append(" = ");
				// A defined parameter whose overlay reads "null" falls back to the field text
				// alone, like an undefined one.
				if (sp.definedParam != null && !"null".equals(sp.field.getOverlay())) {
					// The overlay holds the last value of the definition (or why it has none).
					sb.append(sp.field.getOverlay()).append("  (").append(text).append(')');
				} else {
					sb.append(text);
				}
				sb.append('\n');
			}
		}
		return sb.toString();
	}
}
