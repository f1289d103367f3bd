/*
 * Runs a file-browsing dialog that lists one directory at a time, keeps a "Recents" column and a
 * preview pane, and hands a chosen path back to callers through the static show...Dialog methods.
 * A show method picks the button set, and showDialog rebuilds the listing for the start location.
 * It then blocks in a modal setVisible until a button handler stores returnValue and calls vanish.
 * The current directory lives only in pathParts: buildPathPanel splits a path into PathPart
 * buttons, and getWorkingPath joins their texts again. buildFilesPanel lists and sorts the
 * directory, buildSelectionPanel turns the files into NavObj rows, and highlight paints one row
 * white on blue, which findHighlighted later reads back as the selection. A 250 ms timer re-lists
 * the directory when it changes, and toXMLLike/fromXMLLike save and restore geometry, path, sort
 * boxes, pin state and recents.
 */
package myFileChooser;

import jalnobex.FileStuff;
import jalnobex.GBL;
import jalnobex.MainMenu;
import jalnobex.PreferencesMenu;

import components.ComponentBase;

import fonts.FontChangeListener;
import fonts.FontUtils;
import fonts.MyFonts;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.IllegalComponentStateException;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.regex.PatternSyntaxException;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import params.SmithTextInBox;

import schematics.Visual;

import utilities.BubbleSort;
import utilities.FileExportTransferHandler;
import utilities.FocusForum;
import utilities.HasDropTarget;
import utilities.JButtonRepeater;
import utilities.KeyEventHolder;
import utilities.L;
import utilities.MouseEventContainer;
import utilities.MyDropTargetListener;
import utilities.MyExecuteLater;
import utilities.S;
import utilities.SatelliteDialog;
import utilities.StringUtils;
import utilities.WeakMouseEventHandler;
import utilities.XMLLike;
import utilities.XY;
import utilities.ZipSupport;

/**
 * A SatelliteDialog with one shared instance reached through getMyFileChooser; almost all state is
 * either static or on that instance, so the static entry points and the instance methods work on
 * the same panels.
 */
@SuppressWarnings("serial")
public class MyFileChooser extends SatelliteDialog implements SmithTextInBox.MasterBackground, FontChangeListener {

	/**
	 * Answers the MasterBackground query with the dialog's own background, which buildPanels sets
	 * to white.
	 */
	@Override
	public Color inheritBackground() { 
		return getBackground();
	}

    /**
     * Wraps the dialog title in its own type, so the title argument of the show methods cannot be
     * filled by a plain String meant as the start path or the filter.
     */
    public static class Title
    {
        String title = "";
        public Title(String t)
        {
            title=t;
        }
    }

    public static Title title(String s)
    {
        return new Title(s);
    }

    /**
     * Replaced by each constructor call; scanToUpdateICON hands it readable file rows one at a
     * time.
     */
    static FileClassifier fileClassifier = null;
    static Icons icons = new Icons();
    /**
     * Result of the current modal session: null when nothing was chosen, otherwise the path or the
     * button label stored by a check...Command method or by moreButtonListener just before vanish
     * hides the dialog.
     */
    Object returnValue = null;

    static MyFileChooser thisMyFileChooser = null;	// singleton
    /**
     * Creates the instance lazily with no owner window; because the constructor also stores itself
     * here, a later explicit construction replaces the shared instance.
     */
    public static MyFileChooser getMyFileChooser() {
        if (thisMyFileChooser ==null)
            thisMyFileChooser = new MyFileChooser(null);
        return thisMyFileChooser;
    }

    @Override
    public void fontChanged(Font f,Object arg)
    {
    	safeRebuild();
    }
    /**
     * Static, so every listener registered through addChangeLister hears about moves and resizes
     * of whichever instance is current.
     */
    static ArrayList<ChangeListener> changeListeners = new ArrayList<ChangeListener>();
    /**
     * The order matters: buildPanels creates the scroll panes, text fields and scroll buttons that
     * the following lines wire up. The document listeners are attached only after buildPanels, so
     * its initial setText calls trigger no rebuild. The timer is created here but starts only in
     * initiateDialog or fromXMLLike.
     */
    public MyFileChooser(Window inside) {
    	super(inside,"FileChooser");
    	FontUtils.addFontChangeListener(this,null);
        thisMyFileChooser = this;
        fileClassifier = new FileClassifier();
        icons = new Icons();
        buildPanels();
        new MouseEventContainer(navScrollPane,handleNavMouseEvent);
        favScrollPane.setName("FileChooser/favScrollPane");
        new MouseEventContainer(favScrollPane,handleFavMouseEvent);

        textField.getDocument().addDocumentListener(textFieldListener);
        filterField.getDocument().addDocumentListener(filterFieldListener);
        // Registered with the global focus manager, so it sees keys for every window;
        // interceptKeyEvent returns false unless the name field owns focus, leaving other keys to
        // normal dispatch.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher
        (
                new KeyEventDispatcher()
                {
                    @Override
                    public boolean dispatchKeyEvent(KeyEvent e)
                    {
                        return interceptKeyEvent(new KeyEventHolder(e,e.getID()));
                    }
                }
        );
        addComponentListener(
                new ComponentListener()
                {

                    @Override
                    public void componentHidden(ComponentEvent e) { }

                    @Override
                    public void componentMoved(ComponentEvent e) {
                        tellListeners("moved");
                    }

                    @Override
                    public void componentResized(ComponentEvent e) {
                        tellListeners("resized");
                    }

                    @Override
                    public void componentShown(ComponentEvent e) {
                        grabFocusFor("shown");
                    }
                }
        );
        // The default drag source reports every drag in the application, so the end of any drag
        // hides the chooser; afterVanish then shows it again if it is pinned.
        DragSource.getDefaultDragSource().addDragSourceListener(new DragSourceListener()
        {
            @Override
            public void dragEnter(DragSourceDragEvent dsde) { }
            @Override
            public void dragOver(DragSourceDragEvent dsde) { }
            @Override
            public void dropActionChanged(DragSourceDragEvent dsde) { }
            @Override
            public void dragExit(DragSourceEvent dse) { }
            @Override
            public void dragDropEnd(DragSourceDropEvent dsde)
            {
                vanish("Drag Ended");
            }
        });
        // Holding a scroll button scrolls three rows per repeat; scrollNavScrollPane turns rows
        // into pixels using the height of the first row.
        new JButtonRepeater(navTopScrollButton,500,500,c -> { scrollNavScrollPane(0,-3); });
        new JButtonRepeater(navBotScrollButton,500,500,c -> { scrollNavScrollPane(0,3); });
        safeRebuild();
        validate();
        // The listing accepts dropped files through navigationDropTarget. The two scroll buttons
        // scroll two rows while a drag hovers over them, so rows outside the view can still be
        // reached during a drag.
        navigationDropListener = new MyDropTargetListener(navigationPanel,navigationDropTarget);
        new MyDropTargetListener(navTopScrollButton,null,c -> { scrollNavScrollPane(0,-2); },100);
        new MyDropTargetListener(navBotScrollButton,null,c -> { scrollNavScrollPane(0,2); },100);
        // Fires watchTask every 250 ms once started.
        watcherTimer = new Timer(250,watchTask);
    }
    
	static void tellListeners(String what)
	{
		// Runs on the caller's thread; every registered listener gets a fresh ChangeEvent on each
		// move or resize.
		for (ChangeListener cl : changeListeners)
		{
			cl.stateChanged(new ChangeEvent("resized"));
		}
	}
	
	static void addChangeLister(ChangeListener cl)
	{
		changeListeners.add(cl);
	}

    static void log(Object... args)
    {
        // Writes only when the file-chooser logging preference is on.
        if (PreferencesMenu.logFileChooser.has())
        {
            L.p("FileChooser", args);
        }
    }

    public void grabFocusFor(String who)
    {
        // The focus request is handed to MyExecuteLater as a named task instead of being made
        // inline; who is passed on to FocusForum as the requester's tag.
        MyExecuteLater.later
        (
                "MyFileChooser_grabFocusFor",
                () -> { FocusForum.grabFocus(who,textField); }
        );
    }

    /**
     * A Visual with no resize behaviour that paints exactly as its superclass does.
     */
    class Tmp extends Visual
    {
        @Override public void visualResized() {  }
        @Override
        public void itemSpecificPaint()
        {
            super.itemSpecificPaint();
        }
    }

    /**
     * A transparent, borderless button that PreviewWrapper adds before the preview component.
     * Swing gives index 0 the top of the z-order, so this button covers the whole preview and
     * receives its mouse events.
     */
    class MyGlassPane extends JButton
    {
        public MyGlassPane()
        {
            setOpaque(false);
            setContentAreaFilled(false);
            setBorderPainted(false);
        }
    }
    /**
     * Holds at most the glass button and one ComponentBase rendered from a file. file and
     * fileModified let watchPreview notice when that file changes on disk.
     */
    class PreviewWrapper extends Visual
    {
        File  file;
        long fileModified=0;
        public void setCB(ComponentBase cb,File f)
        {
            // A null component clears the preview and forgets the file; otherwise the modification
            // time is recorded first, so watchPreview compares against the moment of loading.
            if (cb==null)
            {
                removeAll();
                file=null;
                return;
            }
            file=f;
            fileModified=f.lastModified();
            removeAll();
            add(new MyGlassPane());
            // Added last, so getCB finds it at the last index.
            add(cb);
            visualResized();
        }
        public ComponentBase getCB()
        {
            // Returns null when the wrapper is empty or when the last child is not a
            // ComponentBase.
            int cc = getComponentCount();
            if (cc==0)
            {
                return null;
            }
            Component comp = getComponents()[cc-1];
            if (comp instanceof ComponentBase)
            {
                return (ComponentBase)comp;
            }
            return null;
        }
        @Override
        public void visualResized()
        {
            // A ComponentBase child gets a box of width size and height three times size, centred
            // horizontally. For a 200x300 wrapper, size=min(200,300/3)=100, so the child is
            // 100x300 at x=100-50=50. Any other child, the glass button here, fills the whole
            // wrapper.
            Dimension d = getSize();
            // figure out gap so smith chart is centered
            for (Component comp: getComponents())
            {
                if (comp instanceof ComponentBase)
                {
                    int size = Math.min(d.width,d.height/3);
                    comp.setSize(size,size*3);
                    comp.setLocation(d.width/2-size/2,0);
                }
                else
                {
                    comp.setSize(d);
                    comp.setLocation(0,0);
                }
            }
        }
        @Override
        public void itemSpecificPaint()
        {
            // Paints the Visual's own content only while no preview is installed.
            if (getComponentCount()==0)
            {
                super.itemSpecificPaint();
            }
        }
        @Override
        public Dimension getPreferredSize()
        {
            // Fills its parent's current size, so the wrapper must already be added to a parent
            // when layout asks.
            return getParent().getSize();
        }
    }
    PreviewWrapper previewWrapper = new PreviewWrapper();

    /**
     * Starting size only; rebuild replaces it with the preferences dialog font on every pass.
     */
    static Font font = MyFonts.scale(32);

    PathPart rootButton;

    /**
     * Not focusable, so clicking it leaves keyboard focus in the name field, which
     * interceptKeyEvent needs in order to act.
     */
    class JSortCheckBox extends JCheckBox
    {
        public JSortCheckBox(String name)
        {
            super(name);
            setFocusable(false);
            setMargin(new Insets(0,0,0,0));
        }
    }

    class BorderPanel extends JPanel
    {
        /**
         * Null slots are left empty; a non-null colour also makes the panel opaque so that colour
         * shows.
         */
        public BorderPanel(Color bgColor,JComponent west,JComponent center,JComponent east)
        {
            super(new BorderLayout());
            if (west!=null) { add(west,BorderLayout.WEST); }
            if (center!=null) { add(center,BorderLayout.CENTER); }
            if (east!=null) { add(east,BorderLayout.EAST); }
            if (bgColor!=null)
            {
                setOpaque(true);
                setBackground(bgColor);
            }
        }
    }

    class FileLabel extends NavObj
    {
        /**
         * Starts with the question-mark icon; buildSelectionPanel swaps in a specific icon for a
         * few known extensions.
         */
        public FileLabel(String s)
        {
            super(s,Icons.qMarkIcon);
        }
    }

    class SubDirectoryLabel extends NavObj
    {
        public SubDirectoryLabel(String s)
        {
            // While a drag hovers over a folder row, the chooser enters that folder, so a dragged
            // file can be carried down the tree.
            super(s,Icons.folderIcon);
            new MyDropTargetListener(this,null,c-> { hoveredOverSubDirectory(this); });
        }
    }

    void hoveredOverSubDirectory(NavObj what)
    {
        // Lists the hovered folder and moves it to the front of the recents.
        rebuild(what.file.getPath(),null);
        updateFavorites(what.file.getPath());
    }

    /**
     * Modification time of the listed directory when it was read; 0 for the filesystem-root
     * listing, which watchTask therefore never refreshes.
     */
    long knownModifiedTime=0;

    int counter=0;

    void buildFilesPanel(String directory)
    {
        // scans current directory
        // builds file buttons
        // installs icons

        buildPathPanel(directory);
        // An empty or null directory means the top level. On a system whose only root is the
        // separator itself, that root's children are listed instead, so the view opens on the
        // top-level folders.
        File[] files=null;
        if ("".equals(directory) || directory==null)
        {
            knownModifiedTime=0;
            files = File.listRoots();
            if (files.length==1 && files[0].getName().equals("") && files[0].getPath().equals(fileSeparator))
            {
                files = (new File(fileSeparator)).listFiles();
            }
        }
        else
        {
            // A bare drive like C: names that drive's current directory, not its root, so the
            // separator is appended.
            if (directory.matches(".\\:")) { directory=directory+fileSeparator;}
            knownModifiedTime=(new File(directory)).lastModified();
            files=(new File(directory)).listFiles();
        }
        // listFiles returns null for a missing or unreadable directory; an empty listing stands in
        // so the panel is still rebuilt.
        if (files==null)
        {
            files=new File[0];
        }
        // Passes run in the order name, extension, folders first, time. Each predicate returns
        // true only on a strict difference. Where the sort leaves equal items in place, the last
        // selected key therefore decides the order, and earlier keys only break its ties.
        BubbleSort.sortInPlace(files,(a,b) -> swapByName((File)a,(File)b));
        if (navSortExtensionButton != null && navSortExtensionButton.isSelected())
        {
            BubbleSort.sortInPlace(files,(a,b) -> swapByExtension((File)a,(File)b));
        }
        if (navSortFolderButton != null && navSortFolderButton.isSelected())
        {
            BubbleSort.sortInPlace(files,(a,b) -> {
                if (!((File)a).isDirectory() && ((File)b).isDirectory()) { return true; }
                return false;
            });
        }
        if (navSortTimeButton != null && navSortTimeButton.isSelected())
        {
            BubbleSort.sortInPlace(files,(a,b) -> swapByModified((File)a,(File)b));
        }
        if (navAltButton != null && navAltButton.isSelected())
        {
            // Reverses the final order in place; with 5 files len=4, so i=0 swaps 0 and 4, i=1
            // swaps 1 and 3, and the middle entry stays.
            int len=files.length-1;
            for (int i=0;i<files.length/2;++i)
            {
                File tmp;
                tmp=files[i];
                files[i]=files[len-i];
                files[len-i]=tmp;
            }
        }
        buildSelectionPanel(navigationPanel,files);
    }

    /**
     * True when b is newer, which moves newer files toward the front.
     */
    static boolean swapByModified(File a,File b)
    {
        long aTime = a.lastModified();
        long bTime = b.lastModified();
        if (bTime > aTime) { return true; }
        return false;
    }

    /**
     * Ascending by name under StringUtils.stringCompare.
     */
    boolean swapByName(File a,File b)
    {
        String str1 = a.getName();
        String str2 = b.getName();
        int cmp=StringUtils.stringCompare(str1,str2);
        if (cmp > 0) { return true; }
        return false;
    }

    /**
     * Ascending by extension, ignoring case; names without an extension compare as empty and so
     * sort first.
     */
    boolean swapByExtension(File a,File b)
    {
        String extA=FileStuff.getExtension(a.getName());
        String extB=FileStuff.getExtension(b.getName());
        if (extA.compareToIgnoreCase(extB)>0)
        {
            return true;
        }
        return false;
    }

    /**
     * Regular expressions built by buildAFilterList from the "ext:" field; safeRebuild refreshes
     * it on every rebuild it schedules.
     */
    ArrayList<String> filterList = new ArrayList<String>();

    boolean checkAgainstFilters(String name,ArrayList<String> lst)
    {
        // String.matches must match the whole name. An empty list matches nothing, and a malformed
        // pattern makes the whole check answer false. The loop walks a copy of the list.
        try
        {
            for (String filter:new ArrayList<String>(lst))
            {
                if (name.matches(filter)) { return true; }
            }
            return false;
        }
        catch (PatternSyntaxException e)
        {
            return false;
        }
    }

    boolean endsWith(String what,String tail)
    {
        // True only when tail ends what and starts either at the beginning or just after a
        // separator. Example: what "/a/b/c" with tail "b/c" gives x=3, 3+3=6, and char 2 is the
        // separator, so true; "/a/xb/c" gives x=4 with 'x' before it, so false.
        if (tail.length() > what.length()) { return false; }
        int x=what.lastIndexOf(tail);
        boolean rval = (x+tail.length() == what.length());
        if (rval && x>0) { rval=(what.charAt(x-1) == File.separatorChar); }
        return rval;
    }

    String shortestUnique(ArrayList<String> names,String name)
    {
        // Scans from the right and stops only at positions just after a separator, looking for the
        // shortest such tail that exactly one name in names ends with. For names "/h/a/x" and
        // "/h/b/x", the tail "x" matches both, while "a/x" matches one, so "a/x" is returned.
        // Since name is itself in names, every tried tail matches at least once. If none is
        // unique, the last and longest tail tried is returned, or name itself for a one-character
        // name.
        int matches=0;
        String tailAtMatch = name;
        for (int scan=name.length()-1;scan>0;--scan)
        {
            String tail = name.substring(scan);
            if (name.charAt(scan-1) != File.separatorChar) { continue; }
            matches=0;
            for (String n:names)
            {
                if (!endsWith(n,tail)) { continue; }
                tailAtMatch=tail;
                if (++matches>1) { break; }
            }
            if (matches==1)
            {
                return tailAtMatch;
            }
        }
        return tailAtMatch;
    }

    void buildSelectionPanel(JPanel panel,File[] files)
    {
        panel.removeAll();
        if (panel== navigationPanel)
        {
            fileClassifier.restart();
            for (Component comp:panel.getComponents())
            {
                if (comp instanceof NavObj)
                {
                    fileClassifier.add((NavObj)comp);
                    synchronized (comp)
                    {
                        ((NavObj)comp).scanned=false;
                    }
                }
            }
        }
        // Dot and '#' names are skipped unless the "hidden" box is checked; two specific
        // dot-folders are always listed.
        boolean showAll=(navShowAllButton != null && navShowAllButton.isSelected());
        ArrayList<String> names=new ArrayList<String>();
        for (File f:files)
        {
            names.add(f.getPath());
        }
        for (File f:files)
        {
            String baseName=f.getName();
            if (!baseName.equals(".SimSmith") && !baseName.equals(".SimNEC") && !showAll)
            {
                if (baseName.startsWith(".")) { continue; }
                if (baseName.startsWith(".")) { continue; }
                if (baseName.startsWith("#")) { continue; }
            }
            // Directories are always listed; a file is listed only if its base name matches one of
            // the filters.
            if (!f.isDirectory())
                if (!checkAgainstFilters(baseName,filterList)) { continue;}

            // Rows normally show the base name; the recents panel mixes directories, so a label
            // grows to just enough trailing path to tell rows apart.
            String unique=shortestUnique(names,f.getPath());
            String name=baseName;
            if (!baseName.equals(unique))
            {
                name=unique;
            }
            NavObj  navObj;
            // An empty label comes from a filesystem root such as a drive root, whose getName is
            // empty, so the full path is shown.
            if ("".equals(name))
            {
                navObj = new SubDirectoryLabel(f.getPath());
            }
            else if (f.isDirectory())
            {
                navObj = new SubDirectoryLabel(name);
            }
            else if (extensionOf(name).equals("ss"))
            {
                navObj = new FileLabel(name);
                navObj.setIcon(Icons.smithIcon);
            }
            else if (extensionOf(name).equals("ssx"))
            {
                navObj = new FileLabel(name);
                navObj.setIcon(Icons.smithIcon);
            }
            else if (extensionOf(name).equals("ssn"))
            {
                navObj = new FileLabel(name);
                navObj.setIcon(Icons.smithIcon);
            }
            else if (extensionOf(name).equals("ssce"))
            {
                navObj = new FileLabel(name);
                navObj.setIcon(Icons.ssceIcon);
            }
            else
            {
                navObj = new FileLabel(name);
            }
            // Every row keeps its File; highlighting, navigation and all file commands go by this
            // File, not by the label text.
            navObj.file=f;
            addToSelectionPanel(panel,navObj);
        }
        panel.validate();
        wholePanel.validate();
    }


    String extensionOf(String n)
    {
        // Requires the dot after the first character, so ".profile" has no extension, while
        // "amp.v2.ss" gives "ss".
        int i=n.lastIndexOf('.');
        if (i>0)
        {
            return n.substring(i+1);
        }
        return "";
    }

    void addToSelectionPanel(JPanel panel,NavObj nObj)
    {
        nObj.setFont(font);
        panel.add(nObj);
        // Fixing the maximum size keeps BoxLayout from stretching rows, so rows keep a uniform
        // height that scrollNavScrollPane can measure.
        Dimension ps = nObj.getPreferredSize();
        nObj.setSize(ps);
        nObj.setMaximumSize(ps);
        nObj.setBorder(null);
    }

    /**
     * Created lazily and shared; its selection state is the pinned flag that isPinned reads and
     * toXMLLike saves.
     */
    static JRadioButton pinnedRadioButton=null;

    static ItemListener pinnedRadioButtonItemListener = new ItemListener()
    {
        @Override
        public void itemStateChanged(ItemEvent e)
        {
            // Toggling the pin box brings the chooser to the front if it is now pinned.
            restoreOnTop();
        }
    };

    public static void restoreOnTop()
    {
        // Only raises the window; it does not turn always-on-top back on, which only setPinned
        // does.
        if (isPinned())
        {
            getMyFileChooser().toFront();
        }
    }

    static void suspendOnTop()
    {
        // Called before each option pane, so the chooser cannot stay above the pane it owns.
        getMyFileChooser().setAlwaysOnTop(false);
    }

    @Override
    public void toFront()
    {
        super.toFront();
    }

    static void ensurePinnedRadioButton()
    {
        if (pinnedRadioButton==null)
        {
            pinnedRadioButton = new JRadioButton();
            pinnedRadioButton.setFocusable(false);
            pinnedRadioButton.addItemListener(pinnedRadioButtonItemListener);
            pinnedRadioButton.setBorder(null);
            pinnedRadioButton.setMargin(new Insets(0,0,0,0));
        }
    }

    /**
     * Creates the button if needed, so the pin state can be asked for before any path panel has
     * been built.
     */
    static boolean isPinned()
    {
        ensurePinnedRadioButton();
        return pinnedRadioButton.isSelected();
    }
    
    public static void setPinned(boolean check)
    {
    	ensurePinnedRadioButton();
    	// The only place that turns always-on-top on.
    	getMyFileChooser().setAlwaysOnTop(check);
    	pinnedRadioButton.setSelected(check);
    }
    
    class PathPart extends JButton
    {
        public PathPart(String s)
        {
            super(s);
            setBorder(null);
            setMargin(new Insets(0,0,0,0));
            // All path buttons share pathListener, which works out from the event source which
            // level was clicked.
            addActionListener(pathListener);
            setBackground(Color.WHITE);
            setOpaque(true);
            // Hovering a drag over a path button clicks it, so a drag can climb the tree as well
            // as descend.
            new MyDropTargetListener(this,null,c->{ doClick(); });
        }
    }

    /**
     * Ordered components of the working path, excluding the ROOT button; getWorkingPath joins them
     * and pathListener pops from the end.
     */
    static ArrayList<PathPart> pathParts = new ArrayList<PathPart>();

    static String userHome = System.getProperty("user.home");

    /**
     * Used with String.split, which takes a regular expression, so buildPanels replaces it with an
     * escaped backslash on systems whose separator is a backslash.
     */
    String pathSplitter="/";

    public final static String fileSeparator=System.getProperty("file.separator");

    public static String getWorkingPath()
    {
        // A component containing ':' (a drive) restarts the path, and any other component is
        // appended after a separator. ["home","me"] gives "/home/me", and ["C:","Users"] gives
        // "C:" and then "C:\Users". An empty list gives "", which buildFilesPanel treats as the
        // top level.
        String newPath="";
        for (PathPart pp:pathParts)
        {
            String str=pp.getText();
            if (str.indexOf(":")>0)
                newPath=str;
            else
                newPath=newPath+fileSeparator+str;
        }
        if (newPath.matches(".\\:"))
        {
            newPath=newPath+fileSeparator;
        }
        return newPath;
    }

    String pathToContainer(String name)
    {
        // Everything before the last separator; a name without a separator comes back unchanged.
        int i=name.lastIndexOf(fileSeparator);
        if (i<0)
        {
            System.out.println("not clear what to do here!");
            return name;
        }
        return name.substring(0,i);
    }

    void buildPathPanel(String path)
    {
        // builds path list buttons
        if (path==null)
        {
            path=userHome;
        }
        // The pin box and ROOT come first; drive components get no ">" before them, and every
        // other component is preceded by a ">" label.
        pathParts.clear();
        newPathPanel.removeAll();
        ensurePinnedRadioButton();
        newPathPanel.add(pinnedRadioButton);

        rootButton = new PathPart("ROOT ");
        rootButton.setFont(font);
        newPathPanel.add(rootButton);
        String[] parts=path.split(pathSplitter);
        for (int i=0;i<parts.length;++i)
        {
            if ("".equals(parts[i])) { continue; }
            PathPart pp=new PathPart(parts[i]);
            pp.setFont(font);
            if (parts[i].indexOf(':')>0)
            {
                pathParts.add(pp);
                newPathPanel.add(pp);
            }
            else
            {
                JLabel tmp = new JLabel(">");
                tmp.setFont(font);
                newPathPanel.add(tmp);
                pathParts.add(pp);
                newPathPanel.add(pp);
            }
        }

        newPathPanel.validate();
        // FlowLayout wraps overflowing buttons onto a new row, seen as a PathPart whose x is less
        // than its predecessor's. Each wrap removes the leftmost remaining path button from the
        // panel only, so pathParts and getWorkingPath still hold the full path. ROOT is never
        // removed. The loop stops when nothing wraps, no path buttons remain, or the panel is
        // narrower than 30 pixels, as it is before its first layout, when the width is 0.
        int rightMargin=newPathPanel.getWidth()-10;
        ArrayList<PathPart> copy=new ArrayList<PathPart>(pathParts);
        boolean changed = !PreferencesMenu.dontTrimFileChooserPath.has();
        // drop leading path parts until the remaining ones fit on one row
        while (changed && rightMargin >= 20)
        {
            changed=false;
            newPathPanel.validate();
            int lastX=0;
            for (Component scn:newPathPanel.getComponents())
            {
                if (copy.size()==0) { break; }
                if (scn instanceof PathPart)
                {
                    PathPart pp=(PathPart)scn;
                    if (pp.getX() < lastX)
                    {
                        changed=true;
                        newPathPanel.remove(copy.get(0));
                        copy.remove(0);
                        break;
                    }
                    lastX=pp.getX();
                }
            }
        }
        GBL.paintThis(newPathPanel);
    }

    JTextField filterField;
    JTextField textField;


    void buildButtonsPanel()
    {
        // Sized from six spaces and then frozen by equal preferred, minimum and maximum sizes, so
        // typing cannot resize the field; the real text "*" is set at the end of
        // buildButtonsPanel.
        filterField = new JTextField("      ") 	// 6 Spaces 
        {
            @Override
            public Dimension getPreferredSize()
            {
                Dimension d = super.getPreferredSize();
                // Both fields report a height of twice the font size, whatever their content.
                d.height=font.getSize()*2;
                return d;
            }
        };
        filterField.setName("FileChooser.filterField");
        filterField.setFont(font);
        Dimension sz=filterField.getPreferredSize();
        filterField.setPreferredSize(sz);
        filterField.setMinimumSize(sz);
        filterField.setMaximumSize(sz);

        textField = new JTextField("textField.text")
        {
            @Override
            public Dimension getPreferredSize()
            {
                Dimension d = super.getPreferredSize();
                d.height=font.getSize()*2;
                return d;
            }
        };
        textField.setFont(font);
        // The placeholder text only fixes the minimum width; the field is cleared at the end of
        // buildButtonsPanel.
        sz=textField.getPreferredSize();
        textField.setMinimumSize(sz);
        filterField.setText("*");
        textField.setText("");
    }

    void rebuildButtonsPanel(String[] names, String ... more)
    {
        newButtonsPanel.removeAll();
        newButtonsPanel.setFont(font);
        newButtonsPanel.add(new JLabel("name:"));
        newButtonsPanel.add(textField);

        newButtonsPanel.add(new JLabel("ext:"));
        newButtonsPanel.add(filterField);
        // Named buttons run commands through buttonListener. The first JButton added becomes the
        // default that clickDefaultButton and doEnterAction press, because the panel's other
        // children are labels and text fields.
        for (int i=0;i<names.length;i++)
        {
            JButton btn;
            btn=new JButton(names[i]);
            newButtonsPanel.add(btn);
            btn.addActionListener(buttonListener);
        }
        if (more!=null)
            for (int i=0;i<more.length;++i)
            {
                JButton btn=new JButton(more[i]);
                newButtonsPanel.add(btn);
                btn.addActionListener(moreButtonListener);
            }
        newButtonsPanel.validate();
    }

    /*
     * File Chooser Implementations
     */

    void checkFolderCommand()
    {
        // Empty typed text selects the working directory itself; anything that is not an existing
        // directory is refused with a warning.
        String fileName=getWorkingPath()+fileSeparator+textField.getText();
        File file=new File(fileName);
        if (!file.isDirectory())
        {
            warn("ERROR in folder selection", "didn't select a folder");
            return;
        }
        returnValue=fileName;
        vanish("checkFolderCommand");
    }


    String generateExtension()
    {
        // Takes the suffix from the last '.' of the first filter's regex. "*.ss" becomes ".*\.ss",
        // whose last dot precedes "ss", so the result is ".ss"; a filter without a dot gives "".
        if (filterList.size()==0)
        {
            return "";
        }
        String known=filterList.get(0);
        int index=known.lastIndexOf('.');
        if (index<0) { return ""; }
        String rval=known.substring(index);
        return rval;
    }

    /**
     * Characters refused in typed names: colon and double quote.
     */
    String illegalChars=":\"";

    boolean checkIllegalFilenameChars(String fileName,boolean doDialog)
    {
        // Stops at the first illegal character found; the warning dialog is shown only when
        // doDialog is set.
        int index=0;
        for (int i=0;i<illegalChars.length();++i)
        {
            index=fileName.indexOf(illegalChars.charAt(i));
            if (index>=0)
            {
                if (doDialog)
                    warn("Bad File Name", "Illegal Char in File Name: '"+illegalChars.charAt(i)+"'");
                return true;
            }
        }
        return false;
    }

    void checkSaveCommand(boolean dirOK)
    {
        // Only the typed text is checked for illegal characters, since the working path may
        // legitimately hold a drive colon. With filter "*.ss", typing "amp" fails ".*\.ss", so
        // ".ss" is appended and the result is ".../amp.ss". Typing "amp.txt" is refused.
        String fileName=getWorkingPath()+fileSeparator+textField.getText();
        if (checkIllegalFilenameChars(textField.getText(),true)) { return; }
        if ("".equals(FileStuff.getExtension(fileName)))
        {
            if (!checkAgainstFilters(fileName,filterList))
            {
                fileName=fileName+generateExtension();
            }
        }
        else if (!checkAgainstFilters(fileName,filterList))
        {
            warn("ERROR in save", "Illegal file extension '"+extensionOf(fileName)+"'");
            return;
        }
        File file=new File(fileName);
        // dirOK is set by the "select" button, which accepts directories and existing read-only
        // files as well.
        if (file.isDirectory() && !dirOK)
        {
            warn("ERROR in save", "Can't save to:"+fileName+"\n    (file is a directory)");
            return;
        }
        if (file.exists() && !file.canWrite() && !dirOK)
        {
            warn("ERROR in save", "Can't write to file:"+fileName+"\n    (file is read only)");
            return;
        }
        returnValue=fileName;
        vanish("checkSaveCommand");
    }

    void checkZipCommand()
    {
        // Same name and extension handling as a save, but the result must be an existing
        // directory; anything else returns silently and leaves the dialog open.
        String fileName=getWorkingPath()+fileSeparator+textField.getText();
        if (checkIllegalFilenameChars(textField.getText(),true)) { return; }
        if ("".equals(FileStuff.getExtension(fileName)))
        {
            if (!checkAgainstFilters(fileName,filterList))
            {
                fileName=fileName+generateExtension();
            }
        }
        else if (!checkAgainstFilters(fileName,filterList))
        {
            warn("ERROR in save", "Illegal file extension '"+extensionOf(fileName)+"'");
            return;
        }
        File file=new File(fileName);
        if (!file.isDirectory())
        {
            return;
        }
        returnValue=fileName;
        vanish("checkZipCommand");
    }

    /*
     * Starting on operations other than Save and Open
     */

    
    void executeForget(NavObj selected,boolean all)
    {
    	// Removes one path or clears all, then updateFavorites with no choice just redraws the
    	// panel.
    	if (all)
    	{
    		clearFavorites();
    	}
    	else
    	{
    		favorites.remove(selected.file.getPath());
    	}
    	updateFavorites();
    }
    
    String[] rightFavOptions = { "forget", "forget All" };
    
    void rightClickFav(JComponent host,XY where,JComponent selected)
    {
        if (!(selected instanceof NavObj))
        {
            System.out.println("selected item wasn't navObj");
            return;
        }

        // A fresh popup is built on each right-click; every item shares one listener that
        // dispatches on the item label.
        JPopupMenu rightMenu = new JPopupMenu("");
        for (String op:rightFavOptions)
        {
            JMenuItem mi = new JMenuItem(op);
            mi.setFont(PreferencesMenu.getDialogFont());
            rightMenu.add(mi);
            mi.addActionListener(c -> {
                String cmd=c.getActionCommand();
                if ("forget".equals(cmd)) { executeForget((NavObj)selected,false); }
                if ("forget All".equals(cmd)) { executeForget((NavObj)selected,true); }
                else if (!"<cancel>".equals(cmd))
                {
                    System.out.println("apply:" + cmd + "\n\tapplied to " + selected);
                }
            });
        }
        where=where.minus(0,font.getSize()-2);   // make menu pop up AS IF it was coming from menu button
        rightMenu.show(host,where.x,where.y);
    }

    String[] rightNavOptions = { "delete","rename","zip","unzip" };

    void rightClickNav(JComponent host,XY where,JComponent selected)
    {
        if (!(selected instanceof NavObj))
        {
            System.out.println("selected item wasn't navObj");
            return;
        }

        // Menu items dispatch by label to the same execute methods used by the buttons, applied to
        // the row under the mouse.
        JPopupMenu rightMenu = new JPopupMenu("");
        for (String op:rightNavOptions)
        {
            JMenuItem mi = new JMenuItem(op);
            mi.setFont(PreferencesMenu.getDialogFont());
            rightMenu.add(mi);

            mi.addActionListener(c -> {
                String cmd=c.getActionCommand();
                if ("delete".equals(cmd)) { executeDelete((NavObj)selected); }
                else if ("zip".equals(cmd)) { executeZip((NavObj)selected); }
                else if ("unzip".equals(cmd)) { executeUnzip((NavObj)selected); }
                else if ("rename".equals(cmd)) { executeRename((NavObj)selected); }
                else if (!"<cancel>".equals(cmd))
                {
                    System.out.println("apply:" + cmd + "\n\tapplied to " + selected);
                }
            });
        }
        where=where.minus(0,font.getSize()-2);   // make menu pop up AS IF it was coming from menu button
        rightMenu.show(host,where.x,where.y);
    }

    String getFileName(String banner,String initial,String ... moreInfo)
    {
        // Always-on-top is dropped around the input dialog so the dialog is not hidden behind the
        // chooser.
        suspendOnTop();
        String oldExtension = FileStuff.getExtension(initial);
        String s = (String) JOptionPane.showInputDialog(
                getMyFileChooser(),
                new Object[] { "in:"+getWorkingPath(), moreInfo},
                banner,
                JOptionPane.PLAIN_MESSAGE,
                null,
                null,
                initial);
        restoreOnTop();
        // Cancel, empty text and whitespace-only text all count as no answer.
        if (s==null) { return null;}
        if (s.equals("")) { return null; }
        if (s.matches("\\s+")) { return null; }
        String newExtension=FileStuff.getExtension(s);
        // When getExtension finds none, the original extension is carried over. With initial
        // "amp.ss", typing "filter" gives "filter.ss", and typing "filter." gives "filter." plus
        // "ss".
        if (newExtension.equals(""))
        {
            if ((s.length()-1) == s.lastIndexOf("."))
            {
                s=s+oldExtension;
            }
            else if (!oldExtension.equals(""))
            {
                s=s+"."+oldExtension;
            }
        }
        return s;
    }

    void createNewFolder()
    {
        String s=getFileName("Enter New Folder Name","newFolder");

        if (s==null) { return; }
        // The word "null" typed in any case is refused as a folder name.
        if (s.equalsIgnoreCase("null")) { return; }
        String fileName=getWorkingPath()+fileSeparator+s;
        File file=new File(fileName);
        // An existing folder or file only produces a warning and scrolls to that row; nothing is
        // created.
        if (file.exists())
        {
            if (!file.isDirectory())
            {
                warn("ERROR in folder create", "file exists:"+fileName);
            }
            else
            {
                warn("WARNING in folderCreate","folder already exists:" +fileName);
            }
            ensureVisible(fileName);
            return;
        }
        boolean success=false;
        try
        {
            success=file.mkdir();
        }
        catch (SecurityException e) { }
        // A SecurityException counts as failure. On success the parent is re-listed pointing at
        // the new folder, and its name goes into the name field.
        if (success)
        {
            rebuild(file.getParent(),file.getName());
            textField.setText(file.getName());
        }
        else
        {
            warn("ERROR in folder creation", "can't create:"+fileName);
        }
        ensureVisible(fileName);
        grabFocusFor("Create Folder");
    }

    void warn(String title,String msg)	
    {
        // Logged, then shown as a modal error with the chooser's always-on-top suspended.
        log("FileChooser Warning:",msg);
        suspendOnTop();
        JOptionPane.showMessageDialog(getMyFileChooser(), msg,title, JOptionPane.ERROR_MESSAGE);
        restoreOnTop();
    }

    void loadCircuitCommand()
    {
        // Loads the highlighted file through MainMenu instead of returning a path; the dialog
        // hides only when loading succeeds and stays open after a failure.
        NavObj navObj=findHighlighted(navigationPanel);
        if (navObj == null)
        {
            warn("No File Selected", "for load (1)");
            return;
        }
        if (navObj.file==null)
        {
            warn("No File Selected", "for load (2)");
            return;
        }
        String fileName=navObj.file.getPath();
        boolean success=MainMenu.executeLoadOf(fileName);
        if (!success)
        {
            warn("LOAD FAILED",fileName+"\n(Maybe not a circuit file?)");
        }
        else
        {
            vanish("loadCircuitCommand");
        }
    }

    void checkLoadCommand()
    {
        returnValue=null;
        // The result is the highlighted row's full path, with the first filter's extension
        // appended when the name has none and fails the filters.
        NavObj navObj=findHighlighted(navigationPanel);
        if (navObj == null)
        {
            warn("No File Selected", "for load");
        }
        else
        {
            String fileName=navObj.file.getPath();
            if ("".equals(FileStuff.getExtension(fileName)))
            {
                if (!checkAgainstFilters(fileName,filterList))
                {
                    fileName=fileName+generateExtension();
                }
            }
            else if (!checkAgainstFilters(fileName,filterList))
            {
                warn("ERROR in save", "Illegal file extension '"+extensionOf(fileName)+"'");
            }
            returnValue=fileName;
        }
        vanish("checkLoadCommand");
    }

    /*
     * File Navigation
     */

    NavObj findHighlighted(JPanel pnl)
    {
        // The highlight is stored only as colour: a row counts as selected when its label's
        // foreground is white. The first such row in component order wins.
        for (Component comp:pnl.getComponents())
        {
            if (comp instanceof NavObj)
            {
                NavObj navObj=(NavObj)comp;
                Color c= navObj.label.getForeground();
                if (Color.WHITE.equals(c))
                {
                    return navObj;
                }
            }
        }
        return null;
    }

    NavObj findHighlightedInFavPanel()
    {
        for (Component comp:favPanel.getComponents())
        {
            if (comp instanceof NavObj)
            {
                NavObj navObj=(NavObj)comp;
                Color c= navObj.label.getForeground();
                if (Color.WHITE.equals(c))
                {
                    return navObj;
                }
            }
        }
        return null;
    }

    /**
     * Compares by identity and returns -1 when obj is absent, including when obj is null.
     */
    int findIndexOfInArray(Object obj,Object[] ary)
    {
        for (int i=0;i<ary.length;++i)
        {
            if (ary[i]==obj) { return i; }
        }
        return -1;
    }

    void checkRenameCommand()
    {
        NavObj navObj=findHighlighted(navigationPanel);
        if (navObj == null)
        {
            warn("ERROR IN FILE RENAME", "nothing selected");
            return;
        }
        executeRename(navObj);
    }

    void executeRename(NavObj navObj)
    {

        File file = navObj.file;
        String banner="enter new file name";
        File newFile = null;
        String newName=file.getName();
        // Re-prompts with a banner that names the problem until the name is free of illegal
        // characters and does not exist yet; cancelling leaves the file untouched.
        while (true)
        {
            newFile=null;
            newName = getFileName(banner,newName);
            if (newName==null) { return; }
            if (checkIllegalFilenameChars(newName,false))
            {
                banner="Illegal Char In File Name";
                continue;
            }
            String fullName=getWorkingPath()+fileSeparator+newName;
            newFile = new File(fullName);
            if (newFile.exists())
            {
                banner=newFile.getName() + " already exists";
                continue;
            }
            break;
        }
        file.renameTo(newFile);
        // A renamed folder is entered; a renamed file stays in its directory with the new name
        // pointed at.
        if (newFile.isDirectory())
            rebuild(newFile.getPath(),null);
        else
            rebuild(newFile.getParent(),newFile.getName());
    }

    /**
     * Paths of highlighted rows in order, trimmed to the newest 500 by findWhenMostRecentlyIn; it
     * lets a revisited directory reselect the entry last picked there.
     */
    ArrayList<String> recentHighlights = new ArrayList<String>();

    void highlight(NavObj navObj)
    {
        if (navObj==null) { return; }
        // Every highlight is recorded, including those made by type-ahead and arrow keys.
        recentHighlights.add(navObj.file.getPath());
        highlightByName(navigationPanel,navObj.file.getPath());
    }

    void highlightFavorite(NavObj navObj)
    {
        if (navObj==null) { return; }
        highlightByName(favPanel,navObj.file.getPath());
    }

    String findWhenMostRecentlyIn(String in)
    {
        // Searches newest first for an entry whose parent equals the given directory and which
        // still exists, and returns only its base name.
        while (recentHighlights.size() > 500) { recentHighlights.remove(0); }
        for (int i=recentHighlights.size()-1;i>=0;--i)
        {
            File f = new File(recentHighlights.get(i));
            String tmp=f.getParent();
            if (in.equals(tmp))
            {
                if (f.exists())
                {
                    return f.getName();
                }
            }
        }
        return null;
    }

    void rightArrow()
    {
        // Enters the highlighted directory and reselects its most recently picked entry; if there
        // is none, it highlights the first row.
        NavObj navObj=findHighlighted(navigationPanel);
        if (navObj==null)
        {
            return;
        }
        if (!navObj.file.isDirectory())
        {
            return;
        }
        updateFavorites(navObj);
        String target=findWhenMostRecentlyIn(navObj.file.getPath());
        rebuild(navObj.file.getPath(),target);
        if (target!=null) { return; }
        if (target==null)
        {
            Component[] comps=navigationPanel.getComponents();
            if (comps.length==0) { return; }
            highlight((NavObj)comps[0]);
        }
    }

    void leftArrow()
    {
        // Re-lists the parent pointing at the directory just left; at a root getParent is null and
        // nothing happens.
        File f = new File(getWorkingPath());
        String parent=f.getParent();
        String name=f.getName();
        if (parent==null)
        {
            return;
        }
        rebuild(parent,name);
    }

    void downArrow()
    {
        // Does nothing without a highlight (index -1) or on the last row; otherwise it moves the
        // highlight one row down and copies that name into the name field.
        NavObj navObj=findHighlighted(navigationPanel);
        Component[] comps=navigationPanel.getComponents();
        int i=findIndexOfInArray(navObj,comps);
        if (i<0 || i>=comps.length-1)
        {
            return;
        }
        unHighlight(comps[i]);
        if (!(comps[i+1] instanceof NavObj))
        {
            return;
        }
        highlight((NavObj)comps[i+1]);
        textField.setText(((NavObj)comps[i+1]).file.getName());
    }

    void upArrow()
    {
        // Does nothing without a highlight or on the first row, since index -1 and 0 both fail the
        // test.
        NavObj navObj=findHighlighted(navigationPanel);
        Component[] comps=navigationPanel.getComponents();
        int i=findIndexOfInArray(navObj,comps);
        if (i<=0)
        {
            return;
        }
        unHighlight(comps[i]);
        if (!(comps[i-1] instanceof NavObj))
        {
            return;
        }
        highlight((NavObj)comps[i-1]);
        textField.setText(((NavObj)comps[i-1]).file.getName());
    }

    void checkDeleteCommand()
    {
        NavObj navObj=findHighlighted(navigationPanel);
        if (navObj==null)
        {
            warn("ERROR IN FILE DELETE:","nothing selected");
            return;
        }
        executeDelete(navObj);
    }

    void executeUnzip(NavObj navObj)
    {
        File file = navObj.file;
        // Both exception kinds produce a warning with their message; the listing is refreshed
        // either way so any extracted entries appear.
        try
        {
            ZipSupport.unzipCommand(file);
        }
        catch (FileNotFoundException e)
        {
            warn("COULDN'T UNZIP FOLDER ",e.getMessage());
        }
        catch (IOException e)
        {
            warn("COULDN'T UNZIP FOLDER ",e.getMessage());
        }
        rebuild(getWorkingPath(),null);
    }

    void executeZip(NavObj navObj)
    {
        // Only folders are zipped; an exception and a false result both end in the same warning.
        if (!navObj.file.isDirectory())
        {
            warn("ERROR IN ZIP"," selected item must be a folder");
            return;
        }
        File file = navObj.file;
        boolean success=false;
        try
        {
            success=ZipSupport.zipCommand(file);
        }
        catch (FileNotFoundException e) { }
        catch (IOException e) { }
        if (!success)
        {
            warn("COULDN'T ZIP FOLDER"," for some reason");
        }
        rebuild(getWorkingPath(),null);
    }
    
    public static interface MakeDragImage
    {
    	public BufferedImage makeDragImage();
    }

    /**
     * One action applied to each file by recursively.
     */
    public static interface RecursivelyCommand
    {
        public String e(File f);
    }

    public static String recursively(File f, RecursivelyCommand exec)
    {
        // Walks the tree depth-first, handling children before their directory, and stops at the
        // first failure. Only an exception produces a reason, so exec's return value is not
        // examined.
        if (f.isDirectory())
        {
            for (File child:f.listFiles())
            {
                String reason = recursively(child,exec);
                if (reason != null) { return reason; }
            }
        }
        try
        {
            exec.e(f);
            return null;
        }
        catch (Exception e)
        {
            return e.getMessage();
        }
    }
    public static String recursiveDelete(File f) { return recursiveDelete(f,false); }
    
    public static String recursiveDelete(File f,boolean force)
    {
    	// force makes each entry writable before it is examined, so read-only entries can still be
    	// removed.
    	if (force) { f.setWritable(true); }
        // A symbolic link to a directory is deleted as a link; its target is never entered.
        if (f.isDirectory() && !Files.isSymbolicLink(f.toPath()))
        {
            for (File child:f.listFiles())
            {
                String reason = recursiveDelete(child,force);
                if (reason != null) { return reason; }
            }
        }
        // Deletes depth-first, so each directory is empty by the time Files.delete reaches it. The
        // first IOException message is returned, and null means every entry was removed.
        try
        {
            Path path = FileSystems.getDefault().getPath(f.getPath());
            Files.delete(path);
            if (f.exists()) { S.e("UNABLE TO DELETE:",f.getName()); }
            return null;
        }
        catch (IOException e)
        {
            S.p("excpetion",e.getMessage());
            return e.getMessage();
        }
    }
    void executeDelete(NavObj navObj)
    {
        // The confirmation text says "recursively" for folders, and nothing happens without a yes.
        String msg="permanently";
        if (navObj.file.isDirectory())
        {
            msg=msg+" (and recursively)";
        }
        msg=msg + " delete:"+navObj.file.getName()+"?";
        boolean doit= confirm("WARNING!!!! DELETE VERIFY",msg);
        if (!doit) { return; }
        if (navObj.file.isDirectory())
        {
            String reason = recursiveDelete(navObj.file);
            if (reason!=null) { warn("ERROR IN FILE DELETE", reason); }
            return;
        }
        // The row's index is taken before deleting, so after the re-list the entry that moved into
        // that slot is highlighted. Deleting row 3 of 10 selects the file that was row 4.
        int i = findIndexOfInArray(navObj,navigationPanel.getComponents());
        Path path = FileSystems.getDefault().getPath(navObj.file.getPath());
        try 
        {
            Files.delete(path);
        } 
        catch (IOException e) 
        {
            warn("ERROR couldn't delete " + path,e.getMessage());
            return;
        }
        updateFavorites();
        rebuild(getWorkingPath(),null);
        if (i>=0 && i<navigationPanel.getComponentCount())
        {
            Component comp = navigationPanel.getComponents()[i];
            if (comp instanceof NavObj)
            {
                highlight( (NavObj)comp);
            }
        }
    }

    /*
     * Where the actions occur!
     */

    ActionListener moreButtonListener=new ActionListener()
        {
        // The result is the label of the extra button that was pressed.
        @Override
        public void actionPerformed(ActionEvent e)
        {
            returnValue=e.getActionCommand();
            vanish("moreButtonListener");
        }
    };

    void openDoc(File f)
    {
        // Delegates the opening of a document file to MainMenu.homing.
        MainMenu.homing(f);
    }
    
    /**
     * A highlighted pdf or docx file is opened as a document, whichever button was pressed;
     * otherwise the button label chooses the command.
     */
    ActionListener buttonListener
    =new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            NavObj navObj = findHighlighted(navigationPanel);
            if (navObj != null)
            {
                File f = navObj.file;
                String name = f.getName();
                String ext = FileStuff.getExtension(name);
                if (ext.equals("pdf") || ext.equals("docx"))
                {
                    openDoc(f);
                    return;
                }
            }
            String cmd = e.getActionCommand();
            if (cmd.equals("save"))
            {
                checkSaveCommand(false);
            }
            else if (cmd.equals("zip"))
            {
                checkZipCommand();
            }
            else if (cmd.equals("folder"))
            {
                checkFolderCommand();
            }
            else if (cmd.equals("select"))
            {
                checkSaveCommand(true);
            }
            else if (cmd.equals("new folder"))
            {
                createNewFolder();
            }
            else if (cmd.equals("load"))
            {
                checkLoadCommand();
            }
            else if (cmd.equals("loadCircuit"))
            {
                loadCircuitCommand();
            }
            else if (cmd.equals("rename"))
            {
                checkRenameCommand();
            }
            else if (cmd.equals("delete"))
            {
                checkDeleteCommand();
            }
            else
            {
                System.out.println("button pushed:" + e.getActionCommand());
            }
        }
    };

    /**
     * Background colour of a highlighted row; its white foreground is what findHighlighted tests.
     */
    static Color blueHighlight = new Color(90,217,242);

    /**
     * Central refresh: re-applies the dialog font to every component, remakes the icons, lists
     * newPath and clears the name field. It then points at leavePointingTo, or at the entry most
     * recently picked in that directory when none is given. The name is compared, ignoring case,
     * with row labels, not paths.
     */
    void rebuild(String newPath,String leavePointingTo)
    {
        font=PreferencesMenu.getDialogFont();
        FontUtils.refont(font,getComponents());
        icons.remakeIcons(font);
        buildFilesPanel(newPath);
        GBL.paintThis(navigationPanel);
        GBL.paintThis(newButtonsPanel);
        GBL.paintThis(navScrollPane);
        textField.setText("");
        if (leavePointingTo==null)
        {
            leavePointingTo=findWhenMostRecentlyIn(newPath);
        }
        if (leavePointingTo!=null)
        {
            // Row labels never start with a separator, so a leading one is dropped before
            // comparing.
            if (leavePointingTo.startsWith(fileSeparator))
            {
                leavePointingTo=leavePointingTo.substring(fileSeparator.length());
            }
            for (Component comp:navigationPanel.getComponents())
            {
                if (comp instanceof NavObj)
                {
                    NavObj navObj=(NavObj)comp;
                    if (leavePointingTo.equalsIgnoreCase(navObj.getText()))
                    {
                        highlight(navObj);
                        if (!navObj.file.isDirectory())
                        {
                            String tmp=navObj.file.getName();
                            textField.setText(tmp);
                        }
                        GBL.paintThis(textField);
                        ensureVisible(navScrollPane,navObj);
                        break;
                    }
                }
            }
        }
        // Setting the text fires textFieldListener once it is attached, and that again highlights
        // the first row whose name starts with this text.
        if (leavePointingTo!=null)
        {
            textField.setText(leavePointingTo);
        }
        navScrollPane.validate();
        GBL.paintThis(navScrollPane);
    }

    void unHighlight(Component comp)
    {
        // Compares by reference with Color.BLACK; a row gets black text on a white background
        // back.
        if (comp.getForeground()!=Color.BLACK)
        {
            comp.setForeground(Color.BLACK);
            comp.setBackground(Color.WHITE);
            comp.repaint();
        }
    }

    void unHighlight(JPanel in)
    {
        for (Component comp:in.getComponents())
        {
            unHighlight(comp);
        }
    }

    JPanel lastHighlightPanel=null;

    void highlightByName(JPanel pnl,String name)
    {
        // Both panels are cleared first, so a single highlight exists across the listing and the
        // recents. A matching row also gets a fresh preview and returns focus to the name field.
        unHighlight(navigationPanel);
        unHighlight(favPanel);
        for (Component comp:pnl.getComponents())
        {
            if (comp instanceof NavObj)
            {
                NavObj navObj=(NavObj)comp;
                if (navObj.file.getPath().equalsIgnoreCase(name))
                {
                    navObj.setForeground(Color.WHITE);
                    navObj.setBackground(blueHighlight);
                    navObj.setOpaque(true);
                    GBL.paintThis(navObj);
                    rebuildPreview(navObj);
                    grabFocusFor("highlight");
                    ensureVisible(navScrollPane,navObj);
                }
                else
                {
                    unHighlight(navObj);
                }
            }
        }
    }

    void ensureVisible(String name)
    {
        for (Component comp:navigationPanel.getComponents())
        {
            if (comp instanceof NavObj)
            {
                NavObj navObj=(NavObj)comp;
                if (navObj.file.getPath().equalsIgnoreCase(name))
                {
                    ensureVisible(navScrollPane,navObj);
                }
            }
        }
    }

    void ensureVisible(JScrollPane sPane,NavObj navObj)
    {
        // Scrolls only when the row is not already fully in view.
        if (navObj==null) { return; }
        JViewport vp=sPane.getViewport();
        Rectangle bounds=navObj.getBounds();
        Rectangle viewRect=vp.getViewRect();
        if (!viewRect.contains(bounds))
        {
            // Row bounds are in panel coordinates; with the view at the origin they equal the
            // viewport's coordinates, which scrollRectToVisible on the viewport works in.
            vp.setViewPosition(new Point(0,0));
            vp.scrollRectToVisible(bounds);
        }
    }

    void scrollNavScrollPane(int xInc,int yInc)
    {
        // Needs at least two rows, since the second row's y is the row height.
        Component[] comps=navigationPanel.getComponents();
        if (comps==null || comps.length<2) { return; }
        Component comp=comps[1];
        if (comp==null) { return; }
        // the y of the second entry is the height of one row
        int height=comps[1].getY();
        JViewport viewport=navScrollPane.getViewport();
        Point pt=viewport.getViewPosition();
        // Moves by whole rows and clamps to the scrollable range. With 20-pixel rows and yInc=3
        // the view moves down 60 pixels but never past view height minus viewport height.
        pt.x+=height*xInc;
        pt.y+=height*yInc;
        int maxXExtent=viewport.getView().getWidth()-viewport.getWidth();
        int maxYExtent=viewport.getView().getHeight()-viewport.getHeight();
        pt.x=Math.max(0,pt.x);
        pt.x=Math.min(maxXExtent,pt.x);
        pt.y=Math.max(0,pt.y);
        pt.y=Math.min(maxYExtent,pt.y);
        viewport.setViewPosition(pt);
    }

    /**
     * Pops path components after the clicked one, remembering the last one popped, which is the
     * child just below the clicked level, so the parent listing points at it. ROOT is not in
     * pathParts, so clicking it pops everything and lists the top level. Clicking the last
     * component pops nothing and does not rebuild.
     */
    ActionListener pathListener=new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            Object src=e.getSource();
            if (!(src instanceof PathPart)) { return; }
            PathPart pp=(PathPart)src;
            PathPart removed=null;
            while (pathParts.size()>0)
            {
                PathPart last=pathParts.get(pathParts.size()-1);
                if (last==pp) { break; }
                removed=last;
                pathParts.remove(last);
            }
            if (removed!=null)
            {
                rebuild(getWorkingPath(),removed.getText());
            }
        }
    };

    NavObj findSelected(JPanel in,MouseEventContainer meh)
    {
        NavObj insideComp=null;
        // Hit-tests rows by vertical span only, comparing the event's y with each showing row's
        // on-screen top and bottom. Both ends are inclusive, so on a shared edge the later row
        // wins.
        for (Component comp:in.getComponents())
        {
            XY los=meh.getLocationInThis();
            try
            {
                if (comp.isShowing() && comp.isVisible())
                {
                    Point compLOS=comp.getLocationOnScreen();
                    if (compLOS.y<=los.y && los.y<=compLOS.y+comp.getHeight() && comp instanceof NavObj)
                    {
                        insideComp=(NavObj)comp;
                    }
                }
            }
            catch (IllegalComponentStateException e)
            {
                S.p("caught illegal componenent state exception");
            }
        }
        return insideComp;
    }

    void doFavoriteEnter(NavObj navObj)
    {
        // A folder is entered; a file is pointed at in its directory, and then the default button
        // is pressed for it.
        File fp=navObj.file;
        if (fp.isDirectory())
        {
            rebuild(fp.getPath(),null);
        }
        else
        {
            rebuild(fp.getParent(),fp.getName());
            clickDefaultButton("favorite double click");
        }
    }

    /**
     * Static, newest first, at most 50 paths; rebuildFavorites shows a subset.
     */
    static ArrayList<String> favorites=new ArrayList<String>();

    Timer watcherTimer;

    JButton navTopScrollButton;

    JButton navBotScrollButton;

    /**
     * Static so the static persistence methods can read and set them; they stay null until
     * buildPanels runs, and putNavButtons and navButtonString both allow for that.
     */
    static JCheckBox navSortTimeButton;
    static JCheckBox navSortFolderButton;
    static JCheckBox navSortExtensionButton;
    static JCheckBox navShowAllButton;
    static JCheckBox navAltButton;

    JPanel favPrePanel;
    JScrollPane favScrollPane;
    JPanel navigationPanel;
    JScrollPane navScrollPane;
    JPanel navFavPrePanel;
    JPanel newPathPanel;
    JPanel newButtonsPanel;
    JPanel wholePanel;
    JPanel  previewPanel;
    JPanel  favPanel;

    void clearFavorites()
    {
    	favorites.clear();    	
    }
    
    void updateFavorites()
    {
    	updateFavorites(false,null);
    }

    void updateFavorites(NavObj navObj)
    {
    	updateFavorites(navObj.file);
    }

    void updateFavorites(File f)
    {
    	updateFavorites(true,f.getPath());
    }

    void updateFavorites(String choice)
    {
    	updateFavorites(true,choice);
    }
    
    void updateFavorites(boolean adding,String choice)
    {
        // Moves choice to the front: [a,b,c] with b gives [b,a,c]. With adding false it is only
        // removed. The list is then cut to 50 and the panel redrawn.
        int tmp=favorites.indexOf(choice);
        if (tmp>=0)
        {
            favorites.remove(tmp);
        }
        if (choice!=null && adding)
        {
            favorites.add(0,choice);
        }
        while (favorites.size()>50)
        {
            favorites.remove(favorites.size()-1);
        }
        rebuildFavorites();
    }



    void rebuildFavorites()
    {
        // The examples path always comes first. Repeats and paths that no longer exist are
        // skipped, and at most 15 rows are shown in all. buildSelectionPanel applies the
        // hidden-name and extension rules here too, so files that fail the current filter vanish
        // from the recents.
        ArrayList<String> show=new ArrayList<String>();
        show.add(MainMenu.getPathToExamples());
        for (String name:favorites)
        {
            if (show.contains(name)) { continue; }
            File f = new File(name);
            if (!f.exists()) { continue; }
            if (show.size()>=15) { continue; }
            show.add(name);
        }
        File[] files = new File[show.size()];
        for (int i=0;i< files.length;++i)
        {
            files[i]=new File(show.get(i));
        }
        buildSelectionPanel(favPanel,files);
    }

    JCheckBox makeSortButton(String name)
    {
        JCheckBox btn=new JCheckBox(name);

        // Any toggle, including those made by putNavButtons, schedules a re-sort through
        // safeRebuild.
        btn.addItemListener(e -> { safeRebuild(); });

        btn.setBorder(null);
        btn.setMargin(new Insets(0,0,0,0));
        btn.setFocusable(false);
        return btn;
    }    
    
    public void buildPanels()
    {
        // builds file buttons
        // builds path buttons
        // builds operation buttons (Open, Save, etc)
        if (fileSeparator.equals("\\"))
        {
            pathSplitter="\\\\";
        }
        icons.remakeIcons(font);

        previewPanel = new JPanel(new BorderLayout());
        previewPanel.setBackground(Color.WHITE);

        JPanel previewTitlePanel = new JPanel(new BorderLayout());
        previewTitlePanel.setBackground(Color.WHITE);

        JPanel favTitlePanel = new JPanel(new BorderLayout());
        favTitlePanel.setBackground(Color.WHITE);

        favPanel = new JPanel();
        favPrePanel = new JPanel();
        favPrePanel.setLayout(new BoxLayout(favPrePanel, BoxLayout.Y_AXIS));

        JPanel navigationTitlePanel = new JPanel(new BorderLayout());
        navigationTitlePanel.setBackground(Color.WHITE);
        navigationPanel = new JPanel();
        navigationPanel.setName("FileChooser.navigationPanel");
        navFavPrePanel = new JPanel();
        navFavPrePanel.setName("FileChooser.favoritePrePanel");
        navFavPrePanel.setLayout(new BoxLayout(navFavPrePanel, BoxLayout.X_AXIS));
        newPathPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        newPathPanel.setName("FileChooser.newPathPanel");
        newButtonsPanel = new JPanel();
        newButtonsPanel.setName("FileChooser.newButtonsPanel");
        newButtonsPanel.setLayout(new BoxLayout(newButtonsPanel,BoxLayout.X_AXIS));
        wholePanel = new JPanel(new BorderLayout());
        wholePanel.setName("FileChooser.wholePanel");
        previewPanel.add(previewWrapper,BorderLayout.CENTER);
        
        JLabel previewTitle=new JLabel("Preview",SwingConstants.CENTER);
        previewTitlePanel.add(previewTitle, BorderLayout.NORTH);
        previewTitlePanel.add(previewPanel,BorderLayout.CENTER);
        previewTitlePanel.setName("FileChooser.previewTitlePanel");

        JLabel favoriteTitle = new JLabel("Recents",SwingConstants.CENTER);
        favTitlePanel.add(favoriteTitle, BorderLayout.NORTH);
        favScrollPane = new JScrollPane(favPanel);
        favTitlePanel.add(favScrollPane, BorderLayout.CENTER);
        favTitlePanel.add(favScrollPane);
        
        favPrePanel.add(favTitlePanel);
        favPrePanel.add(previewTitlePanel);
        
        navTopScrollButton = new JButton("scollDown");
        navBotScrollButton = new JButton("scrollUp");

        navSortTimeButton = makeSortButton("time");
        navSortFolderButton = makeSortButton("dir");
        navSortExtensionButton = makeSortButton("ext");
        navShowAllButton = makeSortButton("hidden");
        navAltButton = makeSortButton("⇅ # ");

        // The sort boxes sit around the upper scroll button in one strip above the listing.
        JPanel navSortDateFolderPanel = new BorderPanel(Color.WHITE,navAltButton,null,navSortFolderButton);
        JPanel navSortExtAllPanel = new BorderPanel(Color.WHITE,navShowAllButton,navSortTimeButton,navSortExtensionButton);

        JPanel navSortScrollPanel = new BorderPanel(Color.WHITE,navSortDateFolderPanel,navTopScrollButton,navSortExtAllPanel);

        navigationTitlePanel.add(navSortScrollPanel,BorderLayout.NORTH);
        navScrollPane = new JScrollPane(navigationPanel);
        // One scroll-wheel unit moves the listing by one font size.
        navScrollPane.getVerticalScrollBar().setUnitIncrement(font.getSize());    
        navScrollPane.setName("FileChooser.navScroolPane");
        navigationTitlePanel.add(navScrollPane, BorderLayout.CENTER);
        navigationTitlePanel.add(navBotScrollButton, BorderLayout.SOUTH);

        navFavPrePanel.add(navigationTitlePanel);
        navFavPrePanel.add(favPrePanel);

        newPathPanel.add(new JLabel("path"));

        newButtonsPanel.add(new JLabel("buttons"));

        wholePanel=new JPanel(new BorderLayout());
        wholePanel.add(newPathPanel,BorderLayout.NORTH);
        wholePanel.add(newButtonsPanel,BorderLayout.SOUTH);
        wholePanel.add(navFavPrePanel,BorderLayout.CENTER);
        setContentPane(wholePanel);
        // Default size only; fromXMLLike applies the saved size once per run.
        setSize(650,500);
        previewTitlePanel.setPreferredSize(new Dimension(200,300));
        FlowLayout layout=(FlowLayout) newPathPanel.getLayout();
        newPathPanel.setFont(font);
        layout.setHgap(0);
        favPanel.setLayout(new BoxLayout(favPanel,BoxLayout.Y_AXIS));
        favPanel.setFont(font);
        favPanel.setBackground(Color.WHITE);

        navigationPanel.setLayout(new BoxLayout(navigationPanel,BoxLayout.Y_AXIS));
        navigationPanel.setFont(font);
        navigationPanel.setBackground(Color.WHITE);
        navTopScrollButton.setBorder(null);
        navBotScrollButton.setBorder(null);
        buildButtonsPanel();
        rebuildButtonsPanel(new String[0]);

        userHome=System.getProperty("user.home");
        // Lists the home directory immediately, so the dialog is populated before its first show.
        rebuild(userHome,null);
        setBackground(Color.WHITE);
        // Every resize of the path strip rebuilds it, so the trimming of leading path parts
        // follows the new width.
        newPathPanel.addComponentListener
        (new ComponentAdapter()
                {
                @Override
                public void componentResized(ComponentEvent e)
                {
                    buildPathPanel(getWorkingPath());
                }
            }
                );
    }

    WeakMouseEventHandler handleFavMouseEvent = meh -> {
        // Acts only on presses. A single left click highlights a recent; a double click moves it
        // to the front and opens it; a right click opens the forget menu.
        if (!meh.pressedP()) { return false; }
        NavObj insideComp=findSelected(favPanel,meh);
        if (meh.btn1P())
        {
            if (meh.getClickCount()==0) { return false; }
            if (insideComp!=null)
            {
                if (meh.getClickCount()==1)
                {
                    highlightFavorite(insideComp);
                    return false;
                }
                updateFavorites(insideComp);
                doFavoriteEnter(insideComp);
            }
        }
        if (meh.btn3P() && insideComp!=null)
        {
            XY loc=meh.getLocationInThis(favPanel);
            rightClickFav(favPanel,loc,insideComp);
        }
        return false;
    };

    /**
     * dragStart holds the screen position where the current drag began and is null between drags;
     * lastSelected is the file row armed for dragging by its last left press.
     */
    XY dragStart=null;
    double dragDistance=0.0;
    NavObj lastSelected=null;

    WeakMouseEventHandler handleNavMouseEvent = meh -> {
        boolean retardDragInitiation=PreferencesMenu.retardDragInitiation.has();
        // Tracks the drag distance from the first drag event; any non-drag event ends the
        // tracking.
        if (meh.draggedP())
        {
            if (dragStart==null)
            {
                log("drag start",meh);
                dragStart=meh.getLocationOnScreen();
            }
            dragDistance=meh.getLocationOnScreen().distance(dragStart);
            log("dragging ",meh,dragStart);
        }
        else if (dragStart!=null)
        {
            log("Drag terminated");
            dragStart=null;
        }
        // A left drag from an armed file row starts a file export drag. With the retard-drag
        // preference on, the pointer must first move more than 10 pixels.
        if (lastSelected!=null && meh.draggedP() && meh.btn1P())
        {
            if (retardDragInitiation && !(dragDistance>10.0))
            {
                log("Drag distance not far enough",meh);
            }
            else
            {
                log("Actually initiate drag",meh);
                initiateDrag(meh.event,lastSelected,lastSelected.file,e -> { });
            }
            return false;
        }
        NavObj insideComp=findSelected(navigationPanel,meh);
        // Everything below handles presses of the left or right button only.
        if (!meh.pressedP()) { return false; }
        if (!meh.btn1P() && !meh.btn3P()) { return false; }
        XY loc=meh.getLocationInThis(navigationPanel);
        unHighlight(navigationPanel);
        unHighlight(favPanel);
        highlight(insideComp);
        // Disarms dragging; only a left press on a file row arms it again further down, so folders
        // are never dragged.
        lastSelected=null;
        if (insideComp!=null && meh.btn3P())
        {
            rightClickNav(navigationPanel,loc,insideComp);
            return false;
        }
        if (insideComp!=null && meh.btn1P())
        {
            File fp=insideComp.file;
            if (fp.isDirectory())
            {
                // A double click enters a folder and adds it to the recents; a single click only
                // selects it.
                if (meh.getClickCount()>1)
                {
                    updateFavorites(insideComp.file.getPath());
                    rebuild(insideComp.file.getPath(),null);
                }
                else
                {
                    highlight(insideComp);
                }
            }
            else
            {
                // A double click on a file adds it to the recents and presses the default button;
                // every click copies its name into the name field.
                if (meh.getClickCount()>1)
                {
                    updateFavorites(fp);
                    clickDefaultButton("double Click");
                }
                textField.setText(insideComp.file.getName());
                lastSelected=insideComp;
            }
            grabFocusFor("navMouseEvent");
        }
        return false;
    };

    static final L myL=new L();


    void clickDefaultButton(String why)
    {
        log("clickDefaultButton: " + why);
        // Presses the first JButton in the buttons panel, which is the first name passed to
        // rebuildButtonsPanel.
        for (Component comp : newButtonsPanel.getComponents())
        {
            if (comp instanceof JButton)
            {
                JButton first=(JButton)comp;
                first.doClick();
                break;
            }
        }
    }

    void scanToUpdateICON(JPanel panel)
    {
        for (Component comp:panel.getComponents())
        {
            if (comp instanceof NavObj)
            {
                NavObj navObj=(NavObj)comp;
                // Each readable file row is handed to the classifier once; the scanned flag stops
                // repeats, and folders are never scanned.
                if (!navObj.scanned && navObj instanceof FileLabel && navObj.file.canRead())
                {
                    navObj.scanned=true;
                    fileClassifier.add(navObj);
                }
            }
        }
    }

    ActionListener watchTask=new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Does nothing while the path strip is not on screen.
            if (!newPathPanel.isShowing() || !newPathPanel.isVisible()) { return; }
            if (knownModifiedTime!=0)
            {
                long modifiedTime=new File(getWorkingPath()).lastModified();
                // Re-lists when the working directory's modification time is newer than at the
                // last listing; the rebuild stores the new time, so one change triggers one
                // rebuild.
                if (modifiedTime>knownModifiedTime)
                {
                    safeRebuild();
                }
            }
            if (!getMyFileChooser().isVisible()) { return; }
            scanToUpdateICON(navigationPanel);
            scanToUpdateICON(favPanel);
            watchPreview();
        }
    };

    MyDropTargetListener navigationDropListener;

    void watchPreview()
    {
        // Re-renders the preview when the previewed file's modification time differs from when it
        // was loaded, using whichever row is highlighted now.
        ComponentBase cb=previewWrapper.getCB();
        if (cb==null) { return; }
        long original=previewWrapper.fileModified;
        long now=previewWrapper.file.lastModified();
        if (original!=now)
        {
            NavObj navObj=findHighlighted(navigationPanel);
            rebuildPreview(navObj);
        }
    }

    void importDroppedFile(String name)
    {
        File file=new File(name);
        // Only readable, existing plain files are copied into the working directory.
        if (!file.exists() || !file.canRead())
        {
            warn("ERROR READING FILE FOR COPY","can't read file:"+file.getPath());
            return;
        }
        if (file.isDirectory())
        {
            warn("ERROR: DIRECTORY COPY","I don't support this yet");
            return;
        }
        String workingDirectory=getWorkingPath();
        String want=getFileName("Saving",file.getName());
        if (want==null) { return; }
        File target=new File(workingDirectory+fileSeparator+want);
        // While the target exists, the user is asked again. Keeping the same name means replace:
        // the old file is deleted, because Files.copy without options refuses an existing target.
        // Picking the source file itself does nothing.
        while (target.exists())
        {
            String was=target.getName();
            String tmp=getFileName("File exists",target.getName(),"Update It?");
            if (tmp==null) { return; }
            target=new File(workingDirectory+fileSeparator+tmp);
            if (was.equals(target.getName()))
            {
                // same name kept: replace the existing file
                if (target.getAbsoluteFile().equals(file.getAbsoluteFile())) { return; }
                target.delete();
                break;
            }
        }
        Path tPath=FileSystems.getDefault().getPath(target.getPath());
        Path sPath=FileSystems.getDefault().getPath(file.getPath());
        try
        {
            Files.copy(sPath,tPath);
        }
        catch (IOException e1)
        {
            warn("ERROR COPY FAILED","FOR UNKNOWN REASON");
            return;
        }
        // Re-lists pointing at the copied file.
        rebuild(getWorkingPath(),target.getName());
    }

    HasDropTarget navigationDropTarget=new HasDropTarget()
    {
        @Override
        public boolean dropToTarget(MyDropTargetListener dtl)
        {
            // The delivery is taken as a path string; the drop is always reported as handled.
            String name=dtl.getDelivery();
            importDroppedFile(name);
            return true;
        }
    };

    boolean interceptKeyEvent(KeyEventHolder keh)
    {
        // Handles keys only while the name field owns focus. Enter, Return and '/' are consumed on
        // both press and release, so they never reach the field, but they act only on press.
        Component owner=getFocusOwner();
        if (owner!=textField) { return false; }
        if (keh.isChar('\n'))
        {
            if (keh.pressedP()) { doEnterAction(); }
        }
        else if (keh.isChar('\r'))
        {
            if (keh.pressedP()) { doEnterAction(); }
        }
        else if (keh.isChar('/'))
        {
            if (keh.pressedP()) { doSlashAction(); }
        }
        else
        {
            return false;
        }
        return true;
    }

    /**
     * The first name of each button set becomes the default button for Enter and double clicks.
     */
    static String[] saveButtons = { "save", "new folder", "rename" };
    static String[] zipButtons = { "zip" };
    static String[] loadButtons = { "load" };
    static String[] loadStoreButtons = { "select", "new folder", "rename" };

    void initiateDialog(String[] buttons,String[] more)
    {
        // Starts the watcher and shows the dialog; when the dialog is modal, setVisible returns
        // only after the dialog is hidden.
        watcherTimer.start();
        rebuildButtonsPanel(buttons,more);
        setVisible(true);
        grabFocusFor("initiate dialog");
    }

    public static void prematureClose()
    {
        // Hides the dialog without afterVanish, so returnValue and the buttons stay as they are;
        // the instance must already exist.
        thisMyFileChooser.setVisible(false);
    }

    Object showDialog(boolean verifyExtension,String start,String filter,String[] buttons,String[] more)
    {
        // "<dir>" empties the filter field, and buildAFilterList treats empty as "*".
        boolean mustDir=filter.equals("<dir>");
        if (mustDir)
        {
            filterField.setText("");
        }
        else
        {
            filterField.setText(filter);
        }
        GBL.paintThis(filterField);
        if (start==null || "".equals(start)) { start=userHome; }
        // Walks up to the nearest existing directory, keeping the name of its child on the way.
        // For "/home/me/new/amp.ss" where only /home/me exists, fName ends as "new" and fDir as
        // "/home/me".
        File file=new File(start);
        String fName=null;
        String fDir=file.getPath();
        // walk up until an existing directory is found
        while (file!=null && !file.isDirectory())
        {
            fName=file.getName();
            fDir=file.getParent();
            if (fDir==null) { break; }
            file=new File(fDir);
        }
        // In folder mode the dialog opens on the parent, pointing at the start directory itself.
        if (mustDir)
        {
            fName=file.getName();
            fDir=file.getParent();
        }
        if (fDir==null) { fDir=userHome; }
        rebuild(fDir,fName);
        returnValue=null;
        // Modality takes effect only when a dialog is next shown, so it is hidden before becoming
        // modal.
        setVisible(false);
        // modal: setVisible blocks until the dialog vanishes
        setModal(true);
        initiateDialog(buttons,more);
        // Turned off again after the session, so any later showing, such as afterVanish for a
        // pinned chooser, does not block.
        setModal(false);
        setVisible(false);
        // The filter is read back from the field, because the user may have edited it during the
        // session.
        filter=filterField.getText();
        if (returnValue instanceof String && !checkAgainstFilters((String)returnValue,buildAFilterList(filter)) && verifyExtension)
        {
            boolean ok=confirm("WARNING: File Extension","File Extension doesn't match:"+filter+"...Continue?");
            if (!ok) { return null; }
        }
        return returnValue;
    }

    /**
     * Opens with the select, new folder and rename buttons and checks the extension; the result is
     * not added to the recents.
     */
    public static Object showLoadStoreDialog(Title t,String start,String filter,String ... more)
    {
        getMyFileChooser().setTitle(t.title);
        return getMyFileChooser().showDialog(true,start,filter,loadStoreButtons,more);
    }

    public static Object showZipDialog(Title t,String start,String filter,String ... more)
    {
        getMyFileChooser().setTitle(t.title);
        // Zip and save results that are strings are added to the front of the recents.
        if (start==null || "".equals(start)) { start=userHome; }
        Object rval=getMyFileChooser().showDialog(true,start,filter,zipButtons,more);
        if (rval instanceof String)
        {
            thisMyFileChooser.updateFavorites((String)rval);
        }
        return rval;
    }

    public static Object showSaveDialog(Title t,String start,String filter,String ... more)
    {
        getMyFileChooser().setTitle(t.title);
        if (start==null || "".equals(start)) { start=userHome; }
        Object rval=getMyFileChooser().showDialog(true,start,filter,saveButtons,more);
        if (rval instanceof String)
        {
            thisMyFileChooser.updateFavorites((String)rval);
        }
        return rval;
    }

    static String[] dirButtons = { "folder", "new folder", "rename" };

    public static Object showFolderDialog(Title t,String start,String ... more)
    {
        getMyFileChooser().setTitle(t.title);
        if (start==null || "".equals(start)) { start=userHome; }
        // Folder mode here passes the "*" filter rather than "<dir>", so files stay listed;
        // checkFolderCommand still accepts only directories.
        return getMyFileChooser().showDialog(true,start,"*",dirButtons,more);
    }

    static String[] folderFileButtons = { "select", "new folder", "rename" };

    public static Object showSelectFileOrFolderDialog(Title t,String start,String ... more)
    {
        getMyFileChooser().setTitle(t.title);
        if (start==null || "".equals(start)) { start=userHome; }
        return getMyFileChooser().showDialog(true,start,"*",folderFileButtons,more);
    }

    public static Object showLoadDialog(Title t,String start,String filter,String ... more)
    {
        getMyFileChooser().setTitle(t.title);
        // A load starting at a path that does not exist opens in the home directory, and the
        // result's extension is not checked.
        if (!new File(start).exists()) { start=userHome; }
        Object rval=getMyFileChooser().showDialog(false,start,filter,loadButtons,more);
        if (rval instanceof String)
        {
            thisMyFileChooser.updateFavorites((String)rval);
        }
        return rval;
    }

    NavObj findNavObjByName(String name)
    {
        // Matches the full path, ignoring case; null when no row has it.
        for (Component comp:navigationPanel.getComponents())
        {
            if (comp instanceof NavObj && ((NavObj)comp).file.getPath().equalsIgnoreCase(name))
            {
                return (NavObj)comp;
            }
        }
        return null;
    }

    /**
     * Set while a rebuild is queued, so bursts of triggers collapse into one.
     */
    boolean rebuildScheduled=false;

    // turns a list like "*.ss, *.ssx" into regular expressions
    ArrayList<String> buildAFilterList(String from)
    {
        // Example: "*.ss, *.ssx" becomes "*.ss *.ssx" after comma and space clean-up, then
        // ".*\.ss" and ".*\.ssx". An empty field means "*", which becomes ".*". Other characters
        // are copied unchanged, so regex characters keep their regex meaning. A field of only
        // spaces ends as a single empty pattern that matches only empty names.
        ArrayList<String> lst=new ArrayList<String>();
        String tmp=from;
        if ("".equals(tmp)) { tmp="*"; }
        tmp=tmp.replaceAll(","," ");
        tmp=tmp.replaceAll("\\s+"," ");
        tmp=tmp.replaceAll("^\\s+","");
        tmp=tmp.replaceAll("\\s+$","");
        for (String part:tmp.split(" "))
        {
            String regexp="";
            for (int i=0;i<part.length();++i)
            {
                if (part.charAt(i)=='*') { regexp=regexp+".*"; }
                else if (part.charAt(i)=='.') { regexp=regexp+"\\."; }
                else { regexp=regexp+part.charAt(i); }
            }
            lst.add(regexp);
        }
        return lst;
    }

    void safeRebuild()
    {
        // Captures the highlighted row, rebuilds with the current filter and name text, redraws
        // the recents, then finds the row again by path to scroll to it and re-highlight it.
        if (rebuildScheduled) { return; }
        rebuildScheduled=true;
        MyExecuteLater.later("MyFileChooser_safeRebuild",() -> {
            NavObj navObj=findHighlighted(navigationPanel);
            filterList=buildAFilterList(filterField.getText());
            rebuild(getWorkingPath(),textField.getText());
            rebuildFavorites();
            if (navObj!=null)
            {
                navObj=findNavObjByName(navObj.file.getPath());
                if (navObj!=null)
                {
                    ensureVisible(navScrollPane,navObj);
                }
                highlight(navObj);
            }
            rebuildScheduled=false;
        });
    }

    void rebuildPreview(NavObj navObj)
    {
        // Only ".ssce" files are rendered; a read failure is printed and clears the preview, as
        // does any other file type.
        if (navObj==null)
        {
            previewWrapper.setCB(null,null);
        }
        ComponentBase cb=null;
        String name=null;
        if (navObj!=null)
        {
            name=navObj.file.getPath();
            if ("ssce".equals(FileStuff.getExtension(name)))
            {
                try
                {
                    cb=FileStuff.filenameToComponent(name);
                }
                catch (Exception e)
                {
                    System.out.println("failed to read:"+name);
                }
            }
        }
        if (cb!=null)
        {
            previewWrapper.setCB(cb,new File(name));
        }
        else
        {
            previewWrapper.setCB(null,null);
        }
        previewPanel.revalidate();
        GBL.paintThis(previewPanel);
    }

    DocumentListener filterFieldListener=new DocumentListener()
    {
        // Every edit of the extension field schedules a coalesced rebuild.
        @Override
        public void insertUpdate(DocumentEvent e) { safeRebuild(); }
        @Override
        public void removeUpdate(DocumentEvent e) { safeRebuild(); }
        @Override
        public void changedUpdate(DocumentEvent e) { safeRebuild(); }
    };

    void textFieldChanged()
    {
        // Type-ahead: highlights the first row whose file name starts with the typed text,
        // ignoring case; empty text only clears the highlight.
        unHighlight(navigationPanel);
        String pre=textField.getText().toLowerCase();
        if ("".equals(pre)) { return; }
        for (Component comp:navigationPanel.getComponents())
        {
            if (comp instanceof NavObj)
            {
                NavObj navObj=(NavObj)comp;
                String name=navObj.file.getName();
                if (name.toLowerCase().startsWith(pre))
                {
                    highlight(navObj);
                    return;
                }
            }
        }
    }

    DocumentListener textFieldListener=new DocumentListener()
    {
        @Override
        public void insertUpdate(DocumentEvent e) { textFieldChanged(); }
        @Override
        public void removeUpdate(DocumentEvent e) { textFieldChanged(); }
        @Override
        public void changedUpdate(DocumentEvent e) { textFieldChanged(); }
    };

    void doEnterAction()
    {
        // Enter opens a highlighted folder first, then a highlighted recent, and otherwise presses
        // the first button.
        NavObj navObj=findHighlighted(navigationPanel);
        if (navObj!=null && navObj.file.isDirectory())
        {
            updateFavorites(navObj.file.getPath());
            rebuild(navObj.file.getPath(),null);
            return;
        }
        navObj=findHighlighted(favPanel);
        if (navObj!=null)
        {
            doFavoriteEnter(navObj);
            return;
        }
        for (Component comp:newButtonsPanel.getComponents())
        {
            if (comp instanceof JButton)
            {
                JButton first=(JButton)comp;
                first.doClick();
                return;
            }
        }
    }

    void doSlashAction()
    {
        // '/' opens the highlighted folder and adds it to the recents; on a file it does nothing.
        NavObj navObj=findHighlighted(navigationPanel);
        if (navObj==null) { return; }
        if (navObj.file.isDirectory())
        {
            updateFavorites(navObj);
            rebuild(navObj.file.getPath(),null);
        }
    }

    /**
     * Set by the first fromXMLLike, so saved geometry is applied only once per run.
     */
    static boolean initialized=false;

    static final String NAVBUTTONS = "NavButtons";




    public static void fromXMLLike(XMLLike xmlLike)
    {
        int xLoc=0,yLoc=0,width=1,height=1;
        String path="";
        // Starts from the current recents. Each saved entry is moved to the end, so the saved ones
        // follow in saved order and unknown tags are discarded.
        ArrayList<String> recents = new ArrayList<String>(favorites);
        boolean pinned=false;
        while (xmlLike.continueUntilEnd("FILECHOOSER"))
        {
            if (xmlLike.takeEntityIf("xLoc")) { xLoc=xmlLike.getInteger(); }
            else if (xmlLike.takeEntityIf("yLoc")) { yLoc=xmlLike.getInteger(); }
            else if (xmlLike.takeEntityIf("width")) { width=xmlLike.getInteger(); }
            else if (xmlLike.takeEntityIf("height")) { height=xmlLike.getInteger(); }
            else if (xmlLike.takeEntityIf("workingPath")) { path = xmlLike.getEscapedTextString(); }
            else if (xmlLike.takeEntityIf("pinned")) { pinned=true; }
            else if (xmlLike.takeEntityIf("recent"))
            {
                String str = xmlLike.getEscapedTextString();
                recents.remove(str);
                recents.add(str);
            }
            else if (xmlLike.takeEntityIf(NAVBUTTONS))
            {
                putNavButtons(xmlLike.getTextString());
            }
            else { xmlLike.discardEntity(); } 
        }
        // A missing path falls back to the home directory; a saved path that no longer exists
        // leaves the listing unchanged.
        if (path.equals("")) { path=System.getProperty("user.home"); }
		MyFileChooser fc = MyFileChooser.getMyFileChooser();
		fc.clearFavorites();
        if (!initialized)
        {
            initialized=true;
            fc.setLocation(xLoc, yLoc);
            fc.satelliteOffset=new XY(xLoc,yLoc);
            fc.setSize(width, height);
        }
        if (new File(path).exists())
        {
        	fc.rebuild(path,null);
        }
        // Replays the list from the back through updateFavorites, which pushes to the front, so
        // the final order equals the list order; entries that no longer exist are dropped.
        for (int i=recents.size()-1;i>=0;--i)
        {
        	String str=recents.get(i);
        	if (new File(str).exists()) { fc.updateFavorites(str); }
        }
        // The pin state is restored after the recents, and afterVanish then shows the chooser only
        // if it is pinned.
        pinnedRadioButton.setSelected(pinned);
        afterVanish("fromXML");
        getMyFileChooser().watcherTimer.start();
    }
    
    static JCheckBox [] getNavButtons()
    {
    	// The order fixes the positions in the saved "y"/"n" string: time, dir, ext, hidden,
    	// reverse.
    	JCheckBox [] btns = { navSortTimeButton, navSortFolderButton, navSortExtensionButton, navShowAllButton, navAltButton };
    	return btns;
    }
    
    static void putNavButtons(String val)
    {
    	// Example: "ynny" turns time on, dir and ext off and hidden on, and leaves reverse
    	// unchanged because the string ran out. A null box stops the loop.
    	for (JCheckBox btn : getNavButtons())
    	{
    		if (val.length()==0 || btn==null) { break; }
    		btn.setSelected(val.charAt(0)=='y');
    		val=val.substring(1);    		
    	}
    }
    
    static String navButtonString()
    {
    	String rval = "";
    	// A box that does not exist yet is saved as "n"; all boxes off gives "nnnnn".
    	for (JCheckBox btn : getNavButtons())
    	{
    		if (btn==null) { rval=rval+"n"; }
    		else { rval=rval+(btn.isSelected() ? "y" : "n"); }
    	}
    	return rval;
    }
    
    static String navButtonsToXML()
    {
    	return XMLLike.encapsulate(NAVBUTTONS, navButtonString());
    }
        
    public static String toXMLLike()
    {
        String rval="";
        rval=rval+XMLLike.encapsulate("xLoc",getMyFileChooser().getX());
        rval=rval+XMLLike.encapsulate("yLoc",getMyFileChooser().getY());
        rval=rval+XMLLike.encapsulate("width",getMyFileChooser().getWidth());
        rval=rval+XMLLike.encapsulate("height",getMyFileChooser().getHeight());
        rval=rval+XMLLike.encapsEscaped("workingPath",getMyFileChooser().getWorkingPath());
        rval=rval+navButtonsToXML();
        if (pinnedRadioButton.isSelected())
        {
            rval=rval+XMLLike.encapsulate("pinned","");
        }
        
        // Saves the rows shown in the recents panel, at most 15 and including the examples path,
        // not the full favorites list.
        for (Component comp : getMyFileChooser().favPanel.getComponents())
        {
            if (comp instanceof NavObj)
            {
            	String path = ((NavObj)comp).file.getPath();
                rval=rval+XMLLike.encapsEscaped("recent",path);
            }
        }
        rval=XMLLike.encapsulate("FILECHOOSER",rval);            
        return rval;
    }

	public static void initiateDrag(MouseEvent me, JComponent jComp, JComponent forImage, File file, ActionListener onDrop)
    {
        FileExportTransferHandler fth = new FileExportTransferHandler(jComp,forImage,file,onDrop);
        fth.exportAsDrag(me, 1);
    }

	/**
	 * Uses the dragged component itself for the drag image.
	 */
	public static void initiateDrag(MouseEvent me, JComponent jComp,File file, ActionListener onDrop)
    {
        FileExportTransferHandler fth = new FileExportTransferHandler(jComp,jComp,file,onDrop);
        fth.exportAsDrag(me, 1);
    }
    public static void vanish(String who)
    {
        log("FileChooser Vanish because " + who);
        // Hiding releases the modal setVisible in showDialog; the follow-up is queued for later.
        getMyFileChooser().setVisible(false);

        MyExecuteLater.later("MyFileChooser_vanish",() -> { afterVanish(who); });
    }

    static String[] buttonsWhilePinned = { "loadCircuit", "new folder"};

    static void afterVanish(String who)
    {
        // Clears the title and installs the pinned-mode buttons; the chooser is shown again only
        // when pinned.
        getMyFileChooser().setTitle("");
        getMyFileChooser().rebuildButtonsPanel(buttonsWhilePinned);
        if (isPinned()) { log("Restoring FileChooser because it's pinned"); }
        getMyFileChooser().setVisible(isPinned());
    }

    /**
     * Shows the chooser non-modally with the pinned-mode buttons; a null filter keeps the current
     * field text.
     */
    public static void reveal(String filter)
    {
        if (filter != null)
        {
            getMyFileChooser().filterField.setText(filter);
        }
        GBL.paintThis(getMyFileChooser().filterField);
        getMyFileChooser().initiateDialog(buttonsWhilePinned,null);
    }

    static BufferedImage makeNavDragImage(JComponent jcomp)
    {
        // A ".ssce" file is dragged as its rendered component at 50x150, the same 1:3 shape as the
        // preview; any other row is dragged as its name on the highlight blue.
        if (jcomp instanceof NavObj)
        {
            NavObj navObj = (NavObj) jcomp;
            String fName = navObj.file.getPath();
            String ext = FileStuff.getExtension(fName);
            if (ext.equals("ssce"))
            {
                ComponentBase cb = null;
                cb = FileStuff.filenameToComponent(fName);
                cb.setSize(50,150);
                cb.doLayout();
                jcomp = cb;

            }
            else
            {
                JLabel lbl = new JLabel(navObj.file.getName());
                lbl.setFont(font);
                lbl.setOpaque(true);
                lbl.setBackground(blueHighlight);
                lbl.setSize(lbl.getPreferredSize());
                jcomp=lbl;
            }
        }
        return FileExportTransferHandler.makeImageOf(jcomp);
    }
    
    public static boolean confirm(String title,String message)
    {
    	// Owned by the main frame rather than the chooser; only Yes returns true, and closing the
    	// dialog counts as no.
    	suspendOnTop();
		int reply = JOptionPane.showConfirmDialog(
				GBL.theFrame, 
				message, 
				title, 
				JOptionPane.YES_NO_OPTION);
		restoreOnTop();
		if (reply == JOptionPane.YES_OPTION)
			return true;
		return false;
    }

	public static boolean isInside(XY locationInThis) 
	{
		MyFileChooser mfc = getMyFileChooser();
		// True only when the chooser is visible, showing and pinned, and the location passes its
		// isInside check against the chooser.
		boolean rval = true;
		if (!mfc.isVisible()) { rval=false; }
		if (!mfc.isShowing()) { rval=false; }
		if (!isPinned())	  { rval=false; }
		if (!locationInThis.isInside(mfc)) { rval=false; }
		return rval;
	}
	
	static public void addToFavorites(String n)
	{
		// Goes straight to the current instance, which must already exist.
		thisMyFileChooser.updateFavorites(n);
	}
}
