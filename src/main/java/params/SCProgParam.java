package params;

import jalnobex.ScreenImage;

import components.ComponentBase;

import interfaces.Holder;

import interp.ClassStruct;
import interp.Crack;
import interp.Environment;
import interp.Syntax;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;

import parameters.LoadSave;
import parameters.SmithButton;
import parameters.WeakActionListener;

import evsaZa.EvsaZa;

import utilities.SatelliteDialog;
import utilities.XMLLike;

/**
 * The parameter that holds a program's source. In the parameter grid it is a button showing the
 * first line of the source; the button opens the EvsaZa editor (source, error and output panes) in
 * a dialog owned by the frame given to init. Edits ("sourceChanged"), option buttons, commit and
 * close are passed on to the listener given to init. The saved value is the source text.
 */
@SuppressWarnings("serial")
public class SCProgParam extends SCSimpleParam {

	/**
	 * The button that takes the place of the inherited text field.
	 */
	public SmithButton button = null;

	EvsaZa editor;
	/**
	 * Holds the editor, so the editor's copy ("C") captures this panel; it goes into the dialog
	 * when the dialog is first opened.
	 */
	JPanel editorPanel;
	SatelliteDialog dialog = null;

	long whatsOK;
	String[] keywords;
	String name;
	String title;
	JFrame frame = null;
	ActionListener onChange = null;
	Color normalFill;

	@Override
	public ParamType getParamType() {
		return ParamType.PROGPARAM;
	}

	/**
	 * @param whatsOK the language subset the source is compiled with
	 * @param h the holder this parameter is attached to
	 * @param keywords application keywords handed to the cracker
	 * @param initialSource the source shown until the user or a file changes it
	 * @param name the label of the parameter
	 * @param options one editor button per entry, each sending its name as action command
	 */
	public SCProgParam(long whatsOK, Holder h, String[] keywords, String initialSource, String name, String[] options) {
		// The inherited text is left empty: a source starting with "=" must not become a
		// definition.
		super(h, "", name, null);
		this.whatsOK = whatsOK;
		this.keywords = keywords;
		this.name = name;
		title = name;

		button = new SmithButton(name, false);
		// The button takes the field's place, and layOut gives it the field's location and size.
		super.removeField();
		add(button);
		button.setRepeat(false);
		button.addActionListener(uncouple);
		button.addActionListener(openAction);
		// Kept so showErrorIndication can restore the fill once the error clears.
		normalFill = button.getFillColor();

		editorPanel = new JPanel(new BorderLayout());
		editor = new EvsaZa("SCProgParam", (error) -> showErrorIndication(error), editorPanel, name,
				editorListener, loadSave, options);
		editorPanel.add(editor, BorderLayout.CENTER);
		editor.jam(initialSource);
		// The button shows the initial source from the start, before any edit.
		showSource();
	}

	/**
	 * The editor's L and S buttons: a loaded text replaces the source and counts as an edit.
	 */
	LoadSave loadSave = new LoadSave(null, null, new SmithButton(EvsaZa.LOADSTRING), (s) -> {
		setSource(s);
		// Sent through editorListener, so the listener given to init hears a load the same way it
		// hears a typed edit.
		this.editorListener.weakActionPerformed(null, new ActionEvent(this, 1, EvsaZa.SOURCECHANGED));
		return true;
	}, new SmithButton(EvsaZa.SAVESTRING), () -> getFieldText());

	WeakActionListener uncouple = (t, e) -> ScreenImage.uncoupleEditLine();
	WeakActionListener openAction = (t, e) -> openEditor();

	/**
	 * Every command of the editor goes on to the listener given to init. An edit refreshes the
	 * button first; a close hides the dialog.
	 */
	WeakActionListener editorListener = (t, e) -> {
		String cmd = e.getActionCommand();
		if (EvsaZa.SOURCECHANGED.equals(cmd)) showSource();
		if (EvsaZa.CLOSESTRING.equals(cmd) && dialog != null) dialog.setVisible(false);
		// Before init there is no listener, so commands only refresh the button and dialog.
		if (onChange != null) onChange.actionPerformed(e);
	};

	/**
	 * @param frame the owner of the editor's dialog
	 * @param host the holder the program speaks for; a component names the editor until setTitle
	 * @param onChange receives "sourceChanged", the option buttons, commit and close
	 */
	public void init(JFrame frame, Holder host, ActionListener onChange) {
		this.frame = frame;
		this.onChange = onChange;
		// Through setTitle, so the editor is renamed too, not just the dialog.
		if (host instanceof ComponentBase) setTitle(((ComponentBase) host).getSweeperLabel() + "." + name);
	}

	/**
	 * The dialog is built on first use and kept; the editor keeps the source while it is hidden.
	 */
	void openEditor() {
		// Null before the first open and again after dispose. A new dialog takes back editorPanel,
		// which dispose removed from the old one.
		if (dialog == null) {
			dialog = new SatelliteDialog(frame, title);
			dialog.add(editorPanel, BorderLayout.CENTER);
			dialog.setDefaultSizeAndLocation(frame);
			dialog.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					// The window's close box goes to the editor as well, not only to the close
					// button.
					editor.closing();
				}
			});
		}
		dialog.setTitle(title);
		dialog.setVisible(true);
		dialog.toFront();
	}

	void showErrorIndication(boolean error) {
		button.setFillColor(error ? myPink : normalFill);
	}

	/**
	 * The button shows the first line of the source, without a leading "//"; hovering shows it
	 * all.
	 */
	void showSource() {
		String src = getFieldText();
		button.setWorkingValue(src);
		// A limit of 2 splits once. For example, "// gain\nx=1" gives "// gain", shown as " gain"
		// with its leading space kept. An empty source shows "".
		String first = src.split("\n", 2)[0];
		if (first.startsWith("//")) first = first.substring(2);
		button.setDisplayValue(first);
	}

	/**
	 * Compiles the source into the class already on top of e. The editor's panes go in as hidden
	 * members "stdout" and "stderr", for the printing builtins.
	 */
	public ClassStruct buildSymbolTable(Environment e) {
		Syntax syntax = new Syntax(e);
		Object rslt = syntax.buildSymbolTable(whatsOK, e, keywords, name, editor.getInputStream(true));
		if (rslt instanceof Crack) {
			((Crack) rslt).reportErrors();
			// Errors are reported here, so a null result needs no further message. A result that
			// is neither a Crack nor a class is also null.
			return null;
		}
		if (!(rslt instanceof ClassStruct)) return null;
		ClassStruct cls = (ClassStruct) rslt;
		cls.addHidden(editor.ioDictionary());
		return cls;
	}

	public void clearErrors() {
		editor.clearErrors();
	}

	public void clearDialogFrames() {
		editor.clearDialogFrames();
	}

	/**
	 * Closes the dialog; the source stays, and a later open builds a new dialog.
	 */
	public void dispose() {
		if (dialog == null) return;
		dialog.setVisible(false);
		// The panel is taken out before disposing, so the editor and its source survive for the
		// next dialog.
		dialog.remove(editorPanel);
		dialog.whenDeleted();
		dialog.dispose();
		dialog = null;
	}

	@Override
	public void whenDeleted() {
		super.whenDeleted();
		// Only the dialog goes; the editor is kept.
		dispose();
	}

	public void setTitle(String t) {
		title = t;
		editor.setTitle(t);
		if (dialog != null) dialog.setTitle(t);
	}

	public String getFieldText() {
		return editor.getSource();
	}

	public void setFieldText(String s) {
		// The inherited field was removed, so text goes to the editor and the button.
		setSource(s);
	}

	public void setSource(String s) {
		editor.setSource(s);
		showSource();
	}

	public boolean hasSelection() {
		return editor.hasSelection();
	}

	public void replaceSelection(String s) {
		editor.replaceSelection(s);
	}

	/**
	 * The source itself is the saved value (getSaveText); this adds the editor's pane layout.
	 */
	public String toXMLLike() {
		return editor.toXMLLike();
	}

	public void fromXMLLike(XMLLike xmlLike) {
		editor.fromXMLLike(xmlLike);
	}

	@Override
	public String getSaveText() {
		return getFieldText();
	}

	@Override
	public void restoreText(String s) {
		setSource(s);
	}

	@Override
	public String asText() {
		return getFieldText();
	}

	@Override
	public Object get(Environment e) {
		return getFieldText();
	}

	@Override
	public String getCharacterizer() {
		// This is the shown first line, not the whole source.
		return button.getDisplayValue();
	}

	@Override
	public void layOut() {
		super.layOut();
		// The super constructor lays out before the button exists.
		if (button == null) return;
		button.setLocation(super.getFieldLocation());
		button.setSize(super.getFieldSize());
	}

	@Override
	public boolean willBeOK(String s) {
		// Any text is accepted, and nothing is executed or tuned here.
		return true;
	}

	@Override
	public boolean execute(String s) {
		return false;
	}

	@Override
	public boolean doTune(int clicks, double clickScale, double controlScale) {
		return false;
	}
}
