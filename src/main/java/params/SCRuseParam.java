package params;

import jalnobex.GBL;
import jalnobex.ScreenImage;

import components.ComponentBase;

import interfaces.Holder;

import interp.ClassStruct;
import interp.Crack;
import interp.Environment;
import interp.Syntax;

import java.awt.Color;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

import parameters.SmithButton;
import parameters.WeakActionListener;

import schematics.DefaultXML;
import schematics.Schematic;

import utilities.XMLLike;

/**
 * The parameter of a RUSE block. It owns the block's schematic, a dialog owned by the frame given
 * to init, and compiles the netlist the schematic generates. In the parameter grid it is a button
 * showing the first line of the netlist; the button opens the schematic. Every command of the
 * schematic ("sourceChanged" and those of its text block) goes on to the listener given to init.
 */
@SuppressWarnings("serial")
public class SCRuseParam extends SCSimpleParam {

	/**
	 * The button that takes the place of the inherited text field.
	 */
	public SmithButton button = null;

	Schematic schematic = null;

	long whatsOK;
	String initialSource;
	String title;
	ActionListener onChange = null;
	Color normalFill;
	/**
	 * A RUSE netlist is compiled with no application keywords. The one empty array is shared by
	 * all instances.
	 */
	static String[] keywords = {};

	@Override
	public ParamType getParamType() {
		return ParamType.RUSEPARAM;
	}

	/**
	 * @param whatsOK the language subset the netlist is compiled with
	 * @param h the holder this parameter is attached to
	 * @param initialSource the default netlist, handed to the schematic by init
	 * @param name the label of the parameter
	 */
	public SCRuseParam(long whatsOK, Holder h, String initialSource, String name) {
		// The inherited text is left empty, as in SCProgParam, because the value lives in the
		// schematic.
		super(h, "", name, null);
		this.whatsOK = whatsOK;
		this.initialSource = initialSource;
		title = name;

		button = new SmithButton(name, false);
		super.removeField();
		add(button);
		button.setRepeat(false);
		button.addActionListener(uncouple);
		button.addActionListener(openAction);
		// There is no schematic until init. Until then getSaveText answers initialSource and the
		// button opens nothing.
		normalFill = button.getFillColor();
	}

	WeakActionListener uncouple = (t, e) -> ScreenImage.uncoupleEditLine();
	WeakActionListener openAction = (t, e) -> openSchematic();

	WeakActionListener schematicListener = (t, e) -> {
		if ("sourceChanged".equals(e.getActionCommand())) showSource();
		if (onChange != null) onChange.actionPerformed(e);
	};

	/**
	 * Builds the schematic. It holds this parameter, through which it finds the block.
	 * @param frame the owner of the schematic
	 * @param host the holder the netlist speaks for; a component names the schematic until setTitle
	 * @param onChange receives every command of the schematic
	 */
	public void init(JFrame frame, Holder host, ActionListener onChange) {
		this.onChange = onChange;
		// This overwrites the constructor's title, and it must happen before the schematic is
		// built so the schematic gets the new name.
		if (host instanceof ComponentBase) title = ((ComponentBase) host).getSweeperLabel() + "." + getLabelText();
		schematic = new Schematic(this, (error) -> showErrorIndication(error), frame, schematicListener);
		schematic.setTitle(title);
		// The default drawing replaces whatever the constructor was given. Then the button shows
		// its netlist.
		schematic.fromXMLLike(new XMLLike(DefaultXML.defaultXML));
		showSource();
	}

	void openSchematic() {
		if (schematic == null) return;
		schematic.setVisible(true);
		schematic.toFront();
	}

	void showErrorIndication(boolean error) {
		button.setFillColor(error ? myPink : normalFill);
	}

	/**
	 * The button shows the first line of the netlist, without a leading "//"; hovering shows it
	 * all.
	 */
	void showSource() {
		String src = getSaveText();
		button.setWorkingValue(src);
		String first = src.split("\n", 2)[0];
		if (first.startsWith("//")) first = first.substring(2);
		button.setDisplayValue(first);
	}

	/**
	 * Compiles the schematic's input streams into the class already on top of e. The text block's
	 * panes go in as hidden members "stdout" and "stderr", for the printing builtins.
	 */
	public ClassStruct buildSymbolTable(Environment e) {
		Syntax syntax = new Syntax(e);
		// The title, not the label, names the source being compiled.
		Object rslt = syntax.buildSymbolTable(whatsOK, e, keywords, title, schematic.getInputStreams());
		if (rslt instanceof Crack) {
			((Crack) rslt).reportErrors();
			return null;
		}
		if (!(rslt instanceof ClassStruct)) return null;
		ClassStruct cls = (ClassStruct) rslt;
		cls.addHidden(schematic.ioDictionary());
		return cls;
	}

	public void clearErrors() {
		// Requires init: schematic is null before it. The same holds for dispose, usingNEC,
		// toXMLLike, fromXMLLike and restoreText.
		schematic.clearErrors();
	}

	/**
	 * Closes the schematic window; its contents stay.
	 */
	public void dispose() {
		schematic.setVisible(false);
		schematic.whenDeleted();
		// Unlike SCProgParam, the schematic is kept, so openSchematic shows it again.
		schematic.dispose();
	}

	public void setTitle(String t) {
		title = t;
		if (schematic != null) schematic.setTitle(t);
	}

	public void repaintSchematic() {
		GBL.paintThis(schematic);
	}

	public boolean usingNEC() {
		return schematic.usingNEC();
	}

	/**
	 * The netlist is the saved value (getSaveText); this is the drawing it comes from.
	 */
	public String toXMLLike() {
		return schematic.toXMLLike();
	}

	public void fromXMLLike(XMLLike xmlLike) {
		schematic.fromXMLLike(xmlLike);
		// Keeps the button in step with the loaded netlist.
		showSource();
	}

	@Override
	public String getSaveText() {
		// Before init the default netlist stands in, so the button and the saved text are never
		// null.
		if (schematic == null) return initialSource;
		return schematic.getText();
	}

	@Override
	public void restoreText(String s) {
		schematic.setText(s);
	}

	@Override
	public String asText() {
		return getSaveText();
	}

	@Override
	public Object get(Environment e) {
		return getSaveText();
	}

	@Override
	public String getCharacterizer() {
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
