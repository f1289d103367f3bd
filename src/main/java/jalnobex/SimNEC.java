/*
 * Starts the desktop application. main answers info-only command-line switches by printing and
 * exiting, or runs a headless server mode; otherwise it schedules actualWork, which builds the
 * main frame, menus and dialogs and then restores the last session or loads a file that was named
 * at launch. The last load/store name, workingDirectory and relativePrefix are shared static
 * state, set by newSetLastOpenName; relativePath and absolutePath use them to convert file names
 * when sessions are written and read. Window closing goes through onClose, and a periodic listener
 * saves the session whenever GBL.updateKey changes.
 */
package jalnobex;

import analyze.AnalyzeEnv;

import bands.BandMenu;

import filters.Testing;

import fonts.MyFonts;

import graphics.GraphicElement;

import interp.EvalPhase;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.FontUIResource;

import myFileChooser.MyFileChooser;

import nec2.NEC2PortalDialog;
import nec2.NECRender;
import nec2.Server;

import params.Extended;
import params.SCSimpleParam;

import spreadSheet.SpreadSheetDialog;

import universe.Universe;

import utilities.AppleOpenFileClass;
import utilities.BetterGlassPane;
import utilities.MouseVoyer;
import utilities.MyExecuteLater;
import utilities.MyUncaughtExceptionHandler;
import utilities.S;
import utilities.SatelliteDialog;
import utilities.SimNECLocale;
import utilities.WarningFrame;

/**
 * GUI driver for SimNEC
 */
public class SimNEC {

    /**
     * The version fields feed the window banner, getVersionString and the -version, -workspace and
     * -completeVersion switches in main.
     */
    public static int newVMajor = 2;
    public static int newVMinor = 1;
    public static String newVType = "d6";

    static S myS = new S();
    public static Testing foo = new Testing();

    /**
     * Shows the frame, then sizes it to half the screen and centers it, so a 1920x1080 screen
     * gives 960x540 at (480,270). DO_NOTHING_ON_CLOSE leaves the decision to exit to the
     * windowClosing handler, which calls onClose.
     */
    public static void setDefaultFrameLocation(JFrame frame) {
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.setVisible(true);
        int w = dim.width / 2;
        int h = dim.height / 2;
        frame.setSize(w, h);
        frame.setLocation(dim.width / 4, dim.height / 4);
    }

    /**
     * add the top menu and show the frame
     *
     * @param frame
     */
    public static void topLevelCarve(JFrame frame) {
        GBL.theMainMenu.build(frame);
        frame.setVisible(true);
    }

    /**
     * Returns silently while no frame exists yet. The title joins the file name, the version
     * fields and the running Java version.
     */
    public static void setTheBanner(String name) {
        if (GBL.theFrame == null) {
            return;
        }
        String banner = name + "  -SimNEC " + newVMajor + "." + newVMinor + " " + newVType
                + " by N0CALL-" + "    Java:" + System.getProperty("java.version");
        GBL.theFrame.setTitle(banner);
    }

    /**
     * restoring stays true only while actualWork runs doRestoreSession with no file given.
     * argFileName holds the single launch argument until actualWork has used it and cleared it.
     */
    public static boolean restoring = true;
    static String argFileName = null;
    public static String appleOpenFile = null;
    public static Thread awtThread = null;

    /**
     * Runs as the task scheduled by main and records its thread in awtThread. The frame must exist
     * and be visible before the dialogs that take it as owner are built. The menu must be built by
     * topLevelCarve before ScreenImage.carve lays out the content pane.
     */
    static void actualWork() {

        awtThread = Thread.currentThread();

        GBL.theFrame = new JFrame();
        SimNEC.setDefaultFrameLocation(GBL.theFrame);

        Extended extended = new Extended();
        NECRender needNEC = new NECRender();
        SpreadSheetDialog ss = new SpreadSheetDialog(GBL.theFrame);
        GBL.theFrame.setLayout(null);
        WarningFrame.initTheFrame(GBL.theFrame);

        // Full-screen support is requested only when the Java version string starts with 1.8.
        if (javaVersion.startsWith("1.8")) {
            setFullScreenEnabled(GBL.theFrame, true);
        }

        MyFileChooser myFileChooser = new MyFileChooser(GBL.theFrame);
        NEC2PortalDialog simLoadDialog = NEC2PortalDialog.singleton(GBL.theFrame);
        PreferencesMenu.initPreferences();
        SatelliteDialog.addBottomFrameListener(GBL.theFrame);
        BandMenu bandMenu = new BandMenu(GBL.theFrame);

        GBL.theFrame.setName("SimNEC");
        BetterGlassPane glass = new BetterGlassPane(GBL.theFrame);
        glass.setMouseVoyer((c, e) -> MouseVoyer.voyer(c, e));  // lambda Mouse Voyer

        topLevelCarve(GBL.theFrame);
        // initializations to do when the user dialogs are on screen
        
        ScreenImage.carve(GBL.theFrame.getContentPane());
        GBL.theFrame.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                ScreenImage.layOut();
            }
        }
        );

        GBL.theFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                onClose();
            }

            @Override
            public void windowClosed(WindowEvent e) {
            }

            @Override
            public void windowDeiconified(WindowEvent e) {
                S.p("window deIconified");
            }

            @Override
            public void windowIconified(WindowEvent e) {
                Undo.closeDialogs();
                S.p("window iconified");
            }
        }
        );
        newSetLastOpenName(SimNECLocale.getLastCircuitFileName());
        // A file delivered through appleOpenFile takes precedence over the command-line name.
        if (appleOpenFile != null) {
            argFileName = appleOpenFile;
        }
        // With no file, the previous session is restored. A file that readImpedancesFile accepts
        // is set up as an impedance load. Any other file goes to doLoad, and if that fails the
        // session is restored instead.
        if (argFileName == null) {
            restoring = true;
            GBL.theController.doRestoreSession();
            restoring = false;
        } else {
            PreferencesMenu.initPreferences();
            Object rslt = FileStuff.readImpedancesFile(FileStuff.Errors.SILENT, argFileName);
            if (rslt != null) {
                initCircuitForLoadFile(argFileName);
            } else {
                boolean success = GBL.theController.doLoad(argFileName);
                if (!success) {
                    GBL.theController.doRestoreSession();
                }
            }
        }
        // Cleared so that the launch file is not treated as pending after this point.
        argFileName = null;

        // Session saving is switched on only once loading has finished, so a half-built state is
        // not saved.
        GBL.theController.newTrySavingSession = true;

        AnalyzeEnv.setLoading(false);

        GBL.updateChart("SmithChart actualWork");
        // GBL.defaultLocale was captured in main before any change, so this compares the launch
        // locale with en_US.
        boolean notEN_US = !"en_US".equals(GBL.defaultLocale);
        if (notEN_US) {
            setLocale("dcd ");
        }

        Universe.buildWholeMaybeInit("loading", true);

        GBL.theCircuitMenu.updatePaths(EvalPhase._silentEval_, 0);

        GBL.theController.wereChangesMade(true, false);   // baseline

        // A port of 0 means no server is started.
        int port = simLoadDialog.getServerPort();

        if (port != 0) {
            Server.startup(port);
        }

        GBL.theGenerator.requestFocus();

    }

    /**
     * The session is saved before the result is checked, so it is saved even when the close is
     * cancelled. The program exits unless saveIfNotDefault returned "abort" or "failed".
     */
    public static void onClose() {
        String rslt = saveIfNotDefault();
        saveSessionAbsolute(true);

        if ("abort".equals(rslt)) {
            return;
        }

        if ("failed".equals(rslt)) {
            return;
        }
        System.exit(0);
    }

    /**
     * Does nothing if no parameter named L.file exists. Otherwise it restores that parameter's
     * text from argFileName and enables its sweep; s is only logged. It then turns off the
     * generator's frequency sweep and sets the chart to a round sweep.
     */
    public static void initCircuitForLoadFile(String s) {
        S.e("loading impedance file:", s);
        SCSimpleParam sp = GBL.theCircuitMenu.findSCParamByName("L.file");
        if (sp != null) {
            sp.restoreText(argFileName);

            sp.sweepParam.enableSweep(true);
            GBL.theGenerator.newFParam.sweepParam.enableSweep(false);
            GBL.theChartControl.setToRoundSweep();
        }
    }

    /**
     * Searches the available locales linearly and compares each toString case-insensitively, so
     * "EN_us" matches Locale.US. The first match becomes the default; if none matches, only a
     * failure message is logged and the default stays unchanged.
     */
    public static void setLocale(String s) {
        Locale[] allLocale = Locale.getAvailableLocales();
        for (int i = 0; i < allLocale.length; i++) {
            if (s.equalsIgnoreCase(allLocale[i].toString())) {
                Locale.setDefault(allLocale[i]);
                S.e("Setting locale to:" + s);
                return;
            }
        }
        S.e("Failure to set locale to:" + s);
    }

    /**
     * prints a sample number formatted with a comma decimal separator
     */
    static void testDec() {
        // DecimalFormat rounds 1.234567 half-even to three places, 1.235, and the comma separator
        // makes the printed text "1,235".
        DecimalFormat df = new DecimalFormat("#.000");
        DecimalFormatSymbols sym = DecimalFormatSymbols.getInstance();
        sym.setDecimalSeparator(',');
        df.setDecimalFormatSymbols(sym);
        System.out.println(df.format(1.234567));
    }

    static boolean versionOK = false;
    /**
     * lastUpdateKey and idle belong to the periodic listener built in main; -1 never equals a real
     * update key at the start, so the first tick saves.
     */
    static ArrayList<GraphicElement> view = null;
    static int lastUpdateKey = -1;
    static int idle = 0;

    static String javaVersion = System.getProperty("java.version");

    public static void main(String[] args) {

        // Runs before any other setup, since the early switches below read locale directory names.
        SimNECLocale.ensureLocale(newVMajor, newVMinor);    // early as possible

        // use the legacy merge sort
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        
        // Each single-argument switch prints and exits before any window is built. For example,
        // -workspace turns "2.1" into "SimNEC2p1".
        if (args.length == 1 && "-version".equals(args[0])) {
            System.out.println(newVMajor + "." + newVMinor);
            System.exit(0);
        }

        if (args.length == 1 && "-workspace".equals(args[0])) {
            System.out.println("SimNEC" + (newVMajor + "." + newVMinor).replaceAll("\\.", "p"));
            System.exit(0);
        }
        
        if (args.length == 1 && "-ExamplesPath".equals(args[0])) {
            System.out.println(SimNECLocale.getLocaleDirectoryName() + File.separator + "Examples");
            System.exit(0);
        }
        
        if (args.length == 1 && "-completeVersion".equals(args[0])) {
            System.out.println(getSafeVersionString());
            System.exit(0);
        }

        // Captured before anything here can call Locale.setDefault.
        GBL.defaultLocale = Locale.getDefault().toString();

        String osName = System.getProperty("os.name");
        try {
            // The Mac handler is created early so file-open requests arriving at launch are
            // caught. NoClassDefFoundError is swallowed so that missing Apple classes do not stop
            // startup.
            if (osName.startsWith("Mac")) {
                new AppleOpenFileClass();   // needs to be very early to catch requests for files
            }
        } catch (NoClassDefFoundError e) {
        }

        // install the uncaught exception handler
        GBL.theUncaughtExceptionHandler = new MyUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(GBL.theUncaughtExceptionHandler);

        // Replaces args so that a Mac-delivered file follows the same single-argument path as a
        // command-line file.
        if (appleOpenFile != null) {
            String temp[] = new String[1];
            temp[0] = appleOpenFile;
            args = temp;
        }

        // Zero arguments restore the session, one is a file name, and two are accepted only as
        // -server PORT. Anything else prints the usage line and returns without starting.
        if (args.length == 1) {
            argFileName = args[0];
        } else if (args.length != 0 && !(args.length == 2 && args[0].equals("-server"))) {
            System.out.println("USAGE: java -jar SimNEC-" + newVMajor + "." + newVMinor + ".jar [fileName]");
            return;
        }

        MainMenu.installExamples();
        // Only reachable with exactly two arguments, "-server PORT": the usage check above lets
        // that form through.
        if ((args.length == 2) && (args[0].equals("-server"))) {
            NEC2PortalDialog.getInstance();    // builds necCommand, which the seek reads
            NEC2PortalDialog.seekNECCommandIfNone();
            // A non-numeric port makes Integer.valueOf throw, which ends main. The endless sleep
            // loop keeps the main thread alive while the server runs.
            int port = Integer.valueOf(args[1]);
            Server.startup(port);
            while (true) {
                MyExecuteLater.safeSleep(1000);
            }
        }

        // Schedule the creation of the GUI components:

        MyExecuteLater.RunStub doWorkRunnable = () -> {
            actualWork();
            // While a sweep runs, idle is reset and nothing is saved. When updateKey is unchanged,
            // idle counts up and a collection is requested once, on the tenth unchanged tick. When
            // updateKey has changed, the session is saved quietly, the key is recorded and idle is
            // reset.
            ChangeListener myChangeListener = new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    if (AnalyzeEnv.getSweeping()) {
                        idle = 0;
                        return;
                    }
                    if (lastUpdateKey == GBL.updateKey) {
                        idle++;
                        if (idle == 10) {
                            System.gc();    // WARNING, command may be silently ignored
                        }
                        return;
                    }
                    saveSessionAbsolute(false);
                    lastUpdateKey = GBL.updateKey;
                    idle = 0;
                }
            };
            Periodic.add(myChangeListener);
        };
        // GUI construction is queued through MyExecuteLater rather than run on the main thread.
        MyExecuteLater.later("SimNEC_doWorkRunnable", doWorkRunnable);

    }

    /**
     * Returns "success" with no prompt when there is no controller or the current name is the
     * default file. A "yes" answer saves to the current name; a failed write shows a dialog and
     * returns "abort". Any answer other than "abort" ends by resetting the name to the default and
     * returning "success".
     */
    static String saveIfNotDefault() {
        if (GBL.theController == null) {
            return "success";
        }

        if (newLastLoadStoreName.equals(SimNECLocale.getLastCircuitFileName())) {
            return "success";
        }
        String answer = GBL.theController.wereChangesMade(false, true);
        if ("abort".equals(answer)) {
            return answer;
        }

        boolean success = false;

        if ("yes".equals(answer)) {
            success = GBL.theController.doSaveTo(newLastLoadStoreName);
            if (!success) {
                GBL.doDialog("WRITE FAILED\n" + newLastLoadStoreName);
                return "abort";  // skipping the program close;
            }
        }
        newSetLastOpenName(SimNECLocale.getLastCircuitFileName());
        return "success";
    }

    /**
     * useAbsoluteFileNames is raised only for the span of saveSession, so relativePath leaves
     * names absolute while the session is written.
     */
    public static void saveSessionAbsolute(boolean verbose) {
        useAbsoluteFileNames = true;
        GBL.theController.saveSession(verbose);
        useAbsoluteFileNames = false;

    }
    static boolean useAbsoluteFileNames = false;

    public static String getUserHome() {
        return (System.getProperty("user.home"));
    }
    static int unique = 0;

    public static String workingDirectory = System.getProperty("user.dir");
    /**
     * The initial prefix is replaced by "." plus the separator once newSetLastOpenName has run.
     */
    public static String relativePrefix = "unlikelyPrefix";

    public static String newLastLoadStoreName;

    /**
     * With workingDirectory "/w/ants/", "/w/ants/dip.nec" becomes "./dip.nec", because the kept
     * tail starts just after the trailing separator. Names outside that directory, and all names
     * while absolute mode is on, are returned unchanged.
     */
    public static String relativePath(String s) {
        String rval = s;
        if (!useAbsoluteFileNames) {
            if (s.startsWith(workingDirectory)) {
                rval = relativePrefix + s.substring(workingDirectory.length());
            }
        }
        return rval;
    }

    /**
     * Reverses relativePath: "./dip.nec" or ".\dip.nec" loses its two-character prefix and gets
     * workingDirectory prepended, giving "/w/ants/dip.nec". Any other string is returned
     * unchanged.
     */
    public static String absolutePath(String s) {
        String rval = s;
        boolean relativePrefix = s.startsWith(".\\") || s.startsWith("./");
        if (relativePrefix) {
            rval = workingDirectory + s.substring(2);
        }
        return rval;
    }

    /**
     * Falls back to the default circuit file name until a name has been set.
     */
    public static String getLastLoadStoreName() {
        if (newLastLoadStoreName != null) {
            return newLastLoadStoreName;
        }
        return SimNECLocale.getLastCircuitFileName();
    }

    /**
     * If the name has no parent directory, the method only warns and leaves all state unchanged.
     * Files in the locale directory are mapped to the user home. An unreadable directory falls
     * back to the user home and the default file name. workingDirectory always gets a trailing
     * separator, which relativePath and absolutePath rely on.
     */
    public static void newSetLastOpenName(String fileName) {
        File tmpFile = new File(fileName);
        String dir = tmpFile.getParent();
        if (dir == null) {
            WarningFrame.addWarn("Can't find directory of:", fileName);
            return;
        }

        if (dir.equals(SimNECLocale.getLocaleDirectoryName())) {
            dir = SimNECLocale.getUserHome() + File.separator;
        }

        File tmpDirFile = new File(dir);
        boolean couldntRead = !(tmpDirFile.exists() && tmpDirFile.canRead());
        WarningFrame.addWarn("Couldn't read WorkingDirectory:", couldntRead, fileName);
        if (couldntRead) {
            dir = getUserHome();
            fileName = SimNECLocale.getLastCircuitFileName();   // use the default and wind up in user directory
        }

        newLastLoadStoreName = fileName;
        setTheBanner(fileName); // helps you know where you are
        workingDirectory = dir + FileStuff.fileSeparator;   // use this to make fnames relative when writing sessions
        relativePrefix = "." + FileStuff.fileSeparator;
    }

    public static String getVersionString() {
        return newVMajor + "." + newVMinor + newVType;
    }

    /**
     * Removes whitespace and turns dots into "p", so "2.1d6" becomes "2p1d6".
     */
    public static String getSafeVersionString() {
        String tmp = getVersionString();
        tmp = tmp.replaceAll("\\s", "");
        tmp = tmp.replaceAll("\\.", "p");
        return tmp;
    }

    static void defaultUI() {
        // The font size is one twentieth of the screen height (54 on a 1080-pixel screen). Every
        // UIManager default whose value is a FontUIResource is replaced by the scaled font.
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        int size = dim.height / 20;
        Font font = MyFonts.scale(size);

        Enumeration<Object> keys = UIManager.getDefaults().keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Object value = UIManager.get(key);
            if (value instanceof FontUIResource) {
                S.p("key", key);
                UIManager.put(key, font);
            }
        }
    }
    
    
    /**
     * Reflection lets this run where the Apple class is absent. A missing class and any other
     * exception are swallowed, so the call has no effect on other systems.
     */
    public static void setFullScreenEnabled(Window frame, boolean b) {
        try {
            Class<? extends Object> fsu = Class.forName("com.apple.eawt.FullScreenUtilities");
            fsu.getMethod("setWindowCanFullScreen", Window.class, boolean.class)
                    .invoke(null, frame, b);
        }catch (ClassNotFoundException cnfe) {
            // do nothing on non-Mac OS X
        }catch (Exception e) { // all other exeptions are unlikely to happen
        }
    }
    
}
