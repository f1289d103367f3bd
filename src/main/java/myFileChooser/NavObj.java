/*
 * Represents one row of the file chooser: an icon label followed by a text label in a left-aligned
 * flow panel, tied to a File. The FileClassifier later replaces the icon through setIcon, which
 * re-adds both labels so the icon stays before the text. Drag images come from
 * MyFileChooser.makeNavDragImage.
 */
package myFileChooser;

import jalnobex.GBL;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

class NavObj extends JPanel implements MyFileChooser.MakeDragImage
{
	JLabel icon;
	JLabel label;
	File file;
	boolean scanned = false;
	
	public NavObj(String s, ImageIcon icn)
	{
		super(new FlowLayout(FlowLayout.LEADING, 0, 0));
		
		setName("FileChooser.NavObj");
	
		FlowLayout layout = (FlowLayout) getLayout();
		layout.setHgap(2);
		layout.setVgap(1);
		
		label = new JLabel(s);
		if (icn == null)
			icon = new JLabel("ICON");
		else
			icon = new JLabel(icn);
		add(icon);
		add(label);
		setBackground(Color.WHITE);

		setBorder(null);

		setAlignmentX(Component.LEFT_ALIGNMENT);
		label.setOpaque(true);
		
		   file = null;
	}

	public JLabel getIcon()
	{
		return icon;
	}
	
	public void setIcon(JLabel icn)
	{
		remove(icon);
		remove(label);
		icon = icn;
		add(icon);
		add(label);
		validate();
		GBL.paintThis(this);
	}

	public void setIcon(ImageIcon nicn)
	{
		setIcon(new JLabel(nicn));
	}

	/**
	 * These overrides may run from the JPanel constructor before label is assigned; in that case
	 * abort returns true and they do nothing.
	 */
	private boolean abort()
	{
		if (label == null)
			return true;

		return false;
	}

	@Override
	public void setFont(Font f) // abort if called from init
	{
		if (abort())
			return;

		icon.setFont(f);
		label.setFont(f);
	}

	String getText()
	{
		return label.getText();
	}

	@Override
	public void setForeground(Color c) // abort if called from init
	{
		if (abort())
			return;

		label.setForeground(c);
		GBL.paintThis(label);
		
	}

	/**
	 * Colours only the opaque text label, so a background change shows only behind the text.
	 */
	@Override
	public void setBackground(Color c)
	{
		if (abort())
			return;
		
		label.setBackground(c);
		
		label.setName("FileChooser.label");
		GBL.paintThis(label);
	}
	
	public void getInfo()
	{
		System.out.println(new StringBuilder("getLocation:").append(getLocation()).append(" getSize:").append(getSize()).toString());
	}

	public BufferedImage makeDragImage()
	{
		return MyFileChooser.makeNavDragImage(this);
	}

	public String toString()
	{
		if(file != null)
			return file.getPath();
		else
			return "navObj without a file!";
	}
}
