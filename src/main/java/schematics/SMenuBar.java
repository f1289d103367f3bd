/*
 * Builds the schematic window's menu bar: image saving, clipboard capture, a Workset menu and
 * help. Every item shares defaultListener, which picks the action by comparing the event's action
 * command with the label constants, so each label doubles as its dispatch key.
 */
package schematics;

import jalnobex.GBL;
import jalnobex.MainMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import utilities.PNGSupport;

public class SMenuBar extends JMenuBar
{

	/**
	 * A JMenuItem's action command defaults to its text, so renaming any of these constants keeps
	 * the menu and the listener in step; a label written as a differently worded literal would
	 * match no branch.
	 */
	public static final String	windowImage		= "whole window to file";
	public static final String	circuitImage	= "circuit to file";
	public static final String	windowCapture	= "whole window to clipboard";
	public static final String	findImage		= "find image";
	public static final String	circuitCapture	= "copy circuit to clipboard";

	Schematic					schematic;

	ActionListener				defaultListener	= new ActionListener()
												{

													@Override
													public void actionPerformed(ActionEvent e)
													{
														String cmd = e.getActionCommand();
														if (cmd.equals(windowImage))
														{
															// Whole-window actions capture the content pane;
															// circuit actions capture only the canvas.
															BufferedImage bi = PNGSupport
																	.captureImage(schematic.getContentPane());
															MainMenu.writeImageFile(bi);
														}
														if (cmd.equals(circuitImage))
														{
															BufferedImage bi = PNGSupport.captureImage(schematic.canvas);
															MainMenu.writeImageFile(bi);
														}
														if (cmd.equals(windowCapture))
														{
															BufferedImage bi = PNGSupport
																	.captureImage(schematic.getContentPane());
															// Capture actions put the image on the shared
															// clipboard instead of writing a file.
															GBL.theClipboard.setContents(bi);
														}
														if (cmd.equals(findImage))
														{
															schematic.canvas.findImage();
														}
														if (cmd.equals(circuitCapture))
														{
															BufferedImage bi = PNGSupport.captureImage(schematic.canvas);
															GBL.theClipboard.setContents(bi);
														}
													}
												};
	public Workset				worksetMenu;

	public JMenuItem addToMenu(JMenu menu, String name, ActionListener listener)
	{
		JMenuItem item = new JMenuItem(name);
		item.addActionListener(listener);
		menu.add(item);
		return item;
	}

	public SMenuBar(Schematic sch)
	{
		schematic = sch;
		JMenu imagesMenu = new JMenu("saveImage");
		addToMenu(imagesMenu, windowImage, defaultListener);
		addToMenu(imagesMenu, circuitImage, defaultListener);
		add(imagesMenu);

		JMenu captureMenu = new JMenu("capture");
		addToMenu(captureMenu, windowCapture, defaultListener);
		addToMenu(captureMenu, circuitCapture, defaultListener);
		add(captureMenu);

		// Workset is added directly to the bar, whose add takes a JMenu, and it is kept in a
		// public field for other code to reach.
		worksetMenu = new Workset("workset");
		add(worksetMenu);

		JMenu helpMenu = new JMenu("help");
		addToMenu(helpMenu, findImage, defaultListener);
		add(helpMenu);
	}

}
