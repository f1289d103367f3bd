/*
 * Builds a window of parameters (mode, symmetry, host, port, file, count) with a GO button, and
 * runs sweeps through CommandStream. Changing host or port, or showing the window, calls
 * establishCommand, which resets and reconnects, and the GO button is visible only while the
 * command status reads exactly "Connected". go and doGo start a sweep, and ProcessData reports
 * back through wrapUpData, which writes a Touchstone file, raises the count and, in continuous
 * mode, starts the next sweep. The shared epoch rises on each start and on each symmetry or file
 * change, and results tagged with an older epoch are not written.
 */
package zalsanex;

import jalnobex.Complex;
import jalnobex.FileStuff;
import jalnobex.GBL;
import jalnobex.PreferencesMenu;
import jalnobex.SCMath;
import jalnobex.ScatteringParameters;

import analyze.AnalyzeEnv;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingConstants;

import lists.SafeChangeListener;

import renvaVex.Measurement;
import renvaVex.VNAUtils;

import parameters.Fitters;
import parameters.SCParamCallBack;
import parameters.SmithButton;
import parameters.SmithLabel;
import parameters.WeakActionListener;

import params.SCFileNameParam;
import params.SCParam;
import params.SCParamList;
import params.SCSimpleParam;
import params.SCStringParam;
import params.SCTextParam;

import misaNex.SPRM;

import utilities.MyExecuteLater;
import utilities.S;
import utilities.SatelliteDialog;
import utilities.XMLLike;

/**
 * Dialog that drives a ZALSANEX VNWA through CommandStream and writes sweep results as Touchstone
 * files. Only one instance lives in self.
 */
public class Dialog extends SatelliteDialog  {
public static Dialog self = null;

public static final String ZALSANEX = "ZALSANEX";
/**
 * SYMMETRIC and NOTSYMMETRIC hold different texts, so each choice can be told apart.
 */
public static final String SYMMETRIC = "symmetric";
public static final String NOTSYMMETRIC = "NOT symmetric";
public static final String SHUNT = "shunt";
public static final String SERIES = "series";
public static final String REFLECTION = "reflection only";
/**
 * Order of the choices offered in the symmetry selector, with REFLECTION also being its default.
 */
String[] symmetricOptions = { 
        REFLECTION, 
        SYMMETRIC, 
        NOTSYMMETRIC, 
        SHUNT, 
        SERIES, 
       };

public static final String ONCE = "once";
public static final String CONTINUOUS = "continuous";
static S myS = new S();
/**
 * Stamp for in-flight sweeps, which wrapUpData compares against a result's number so that results
 * started before a newer start or setting change are skipped.
 */
public static AtomicInteger epoch = new AtomicInteger(0);

SCParamList paramList = new SCParamList(null);
SCTextParam modeParam;
SCTextParam symmetricParam;
SCStringParam hostParam;
SCStringParam portParam;
SCFileNameParam fileNameParam;
SCParam countParam;
SmithButton goButton;

/**
 * Uses a grid of 21 columns by 8 rows over the content pane. Host label, host field, colon and
 * port field sit in row 0 at columns 0, 2, 12 and 13. The count, mode and GO button share the last
 * row, and the status box sits in the row above it, reduced by one pixel in height.
 */
void layOut() {
    Rectangle bounds = new Rectangle(0, 0, getWidth()-1, getContentPane().getHeight()-1);
    Dimension grid = new Dimension(21, 8);

    paramList.getPrimaryImage().setLocation(0,0);
    paramList.getPrimaryImage().setSize((int)bounds.getWidth(), (int)bounds.getHeight());

    Fitters.placeAtInGrid(hostLabel, 0.0, 0, grid, bounds, 2, 1);
    Fitters.placeAtInGrid(hostParam, 2, 0, grid, bounds, 10, 1);

    Fitters.placeAtInGrid(colon, 12, 0, grid, bounds, 1, 1);
    Fitters.placeAtInGrid(portParam, 13, 0, grid, bounds, 5, 1);
    Fitters.placeAtInGrid(cmdStatus, 16, 2, grid, bounds, 5, 1);

    Fitters.placeAtInGrid(fileLabel, 0, 4, grid, bounds, 2, 1);
    Fitters.placeAtInGrid(fileNameParam, 2, 4, grid, bounds, 11, 1);
    Fitters.placeAtInGrid(symmetricParam, 14, 4, grid, bounds, 7, 1);

    Fitters.placeAtInGrid(dataStatus, grid.width-4, grid.height-2, grid, bounds, 4, 1);
    dataStatus.setSize(dataStatus.getWidth(), dataStatus.getHeight()-1);

    Fitters.placeAtInGrid(countParam, 0, grid.height-1, grid, bounds, 10, 1);

    Fitters.placeAtInGrid(modeParam, grid.width-9, grid.height-1, grid, bounds, 4, 1);
    Fitters.placeAtInGrid(goButton, grid.width-4, grid.height-1, grid, bounds, 4, 1);
}

SmithLabel colon = new SmithLabel(":", SwingConstants.CENTER);
SmithLabel cmdStatus = new SmithLabel("Connecting....", SwingConstants.LEFT);
SmithLabel dataStatus = new SmithLabel("Idle", SwingConstants.CENTER);
SmithLabel hostLabel = new SmithLabel("Host:", SwingConstants.LEFT);
SmithLabel fileLabel = new SmithLabel("File:", SwingConstants.LEFT);

SCParamCallBack modeChange = (param) -> {
    goButton.setValue("GO");
    goButton.setFillColor(Color.WHITE);
    return null;
};

SCStringParam makePortParam() {
    portParam = new SCStringParam(null, "55555", "port") {
        // Accepts only positive integers, so "0", "-5", "abc" and numbers too large for an int are
        // all rejected.
        public boolean willBeOK(String what) {
            try {
                Integer v = Integer.valueOf(what);
                if (v > 0) {
                    return true;
                }
                return false;
            } catch (NumberFormatException e) {
                return false;
            }
        }

        public boolean doAction(boolean uncouple) {
            boolean rval = super.doAction(uncouple);
            if (rval) {
                // An accepted port change drops the current connection and opens a new one.
                establishCommand();
            }
            return rval;
        }
    };
    portParam.setJustification(SwingConstants.LEFT);
    portParam.setRatio(0.999);
    return portParam;
}

boolean canWriteFile() {
    if ("<none>".equals(fileNameParam.asText())) {
        return false;
    }
    File file = new File(fileNameParam.asText());
    if (file.exists() && !file.canWrite()) {
        return false;
    }
    return true;
}

ProcessData pdSelf = null;

/**
 * Only changes the status text. The continuous loop ends because go sets the button back to "GO",
 * which makes continueP false.
 */
synchronized void stopProcessData() {
    setDataStatus(Color.WHITE, "Stopped");
}

CommandStream commandStream = null;

synchronized
void establishCommand() {
    // Closes any earlier stream and ProcessData first, so only one connection is live.
    reset("Initializing");
    setCommandStatus(Color.YELLOW, "Connecting....");
    setDataStatus(Color.WHITE, "Ready");
    // The port text is read as a number, and the connection result arrives on the connecting
    // thread as the command status.
    commandStream = new CommandStream(hostParam.asText(), (int)portParam.asdouble(0.0), (s) -> {
        wrapUpCommand(Color.WHITE, s);
    });
    goButton.setValue("GO");
    // Each call registers one more shutdown hook, and every hook runs reset at exit.
    Runtime.getRuntime().addShutdownHook(new Thread() { public void run() { reset("Shutdown"); }});
}

void wrapUpCommand(Color c, String rslt) {
    setCommandStatus(c, rslt);
}

synchronized
boolean ensureProcessData() {
    try {
        if (pdSelf == null) {
            pdSelf = new ProcessData(hostParam.asText(), (int)portParam.asdouble(0.0), (s, n, m) -> {
                wrapUpData(s, n, m);
            });
        }
        return true;
    } catch (Exception e) {
        wrapUpData("FAILED", -1, null);
        return false;
    }
}

synchronized
void setDataStatus(Color c, String s) {
    // Example: "Connection Lost" turns into "Disconnected", paints the command status red and
    // resets both connections. The label then shows "Disconnected".
    if (s.matches(".*Lost.*")) {
        s = "Disconnected";
        setCommandStatus(Color.RED, s);
        reset("Disconnected");
    }
    dataStatus.setFillColor(c);
    dataStatus.setF(true);
    dataStatus.setValue(s);
}

synchronized
void setCommandStatus(Color c, String s) {
    // Any status other than exactly "Connected" hides the GO button, so no sweep can be started
    // without a live connection.
    goButton.setVisible(s.equals("Connected"));
    cmdStatus.setValue(s);
    cmdStatus.setFillColor(c);
    cmdStatus.setF(true);
}

synchronized
void reset(String s) {
    S.e("ZALSANEX Reset:", s);
    if (pdSelf != null) {
        pdSelf.close();
    }
    pdSelf = null;

    if (commandStream != null) {
        commandStream.close();
    }
    commandStream = null;
    dataStatus.setValue(s);
    cmdStatus.setValue(s);
}

/**
 * Holds the first sweep of a NOTSYMMETRIC pair until the second sweep, taken with the device
 * reversed, arrives.
 */
ArrayList<Measurement> forward = null;

/**
 * These flags are derived in checkConsistent from the symmetry choice, then read by wrapUpData and
 * transform.
 */
static boolean gets2p;
static boolean writes2p;
static boolean symmetric;
static boolean shunt;
static boolean series;

/**
 * "Discarded" returns at once, and only "Success" with the current epoch writes a file. Every
 * other path, including a stale epoch, still schedules the continuation check.
 */
void wrapUpData(String rslt, int e, ArrayList<Measurement> measurements) {
    if ("Discarded".equals(rslt)) {
        return;
    }
    if ("Success".equals(rslt)) {
        if (e != epoch.get()) {
            S.e("something was changed");
        } else {
            ArrayList<Measurement> reversed = measurements;
            // For a NOTSYMMETRIC pair, the first result is stored and returns without scheduling a
            // continuation. The second result is passed as reversed, while the stored first result
            // becomes measurements. In all other modes, both arguments are the same list.
            if (symmetricParam.asText().equals(NOTSYMMETRIC)) {
                if (forward == null) {
                    forward = measurements;
                    setDataStatus(Color.YELLOW, "Reverse Device and hit GO");
                    return;
                } else {
                    measurements = forward;
                    forward = null;
                    setDataStatus(Color.WHITE, "RestoreDevice");
                }
            }
            try {
                VNAUtils.writeTouchstoneData(fileNameParam.asText(), gets2p, writes2p, series, shunt, null, measurements, reversed);
                // The count rises by one for each file written.
                countParam.update(countParam.asdouble(0.0) + 1.0, false);
                setDataStatus(Color.WHITE, rslt);
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
                setDataStatus(Color.RED, "FILE NOT FOUND:" + fileNameParam.asText());
            } catch (IOException e1) {
                e1.printStackTrace();
                setDataStatus(Color.RED, "IO Exception:" + e1.getMessage());
            }
        }
    }

    later( () -> {
        goButton.setFillColor(Color.WHITE);
        if (continueP()) {
            doGo();
        }
    });
}

/**
 * True only in continuous mode while the button still reads "stop".
 */
synchronized
boolean continueP() {
    if (!CONTINUOUS.equals(modeParam.asText())) {
        return false;
    }
    if (!"stop".equals(goButton.getValue())) {
        return false;
    }
    return true;
}

/**
 * Example: REFLECTION gives gets2p false and writes2p false, so the file gets .s1p. SHUNT or
 * SERIES gives gets2p true but writes2p false, so also .s1p. SYMMETRIC or NOTSYMMETRIC writes
 * .s2p. The method always returns true.
 */
boolean checkConsistent() {
    String symmetry = symmetricParam.asText();
    gets2p = !REFLECTION.equals(symmetry);
    writes2p = SYMMETRIC.equals(symmetry) || NOTSYMMETRIC.equals(symmetry);
    symmetric = !NOTSYMMETRIC.equals(symmetry);
    shunt = SHUNT.equals(symmetry);
    series = SERIES.equals(symmetry);
    String tfn = fileNameParam.asText();
    tfn = FileStuff.forceExtension(tfn, writes2p ? "s2p" : "s1p");
    fileNameParam.update(tfn, false);
    return true;
}

/**
 * For series or shunt, an impedance is derived from S21 and returned as a one-port set: its first
 * entry is SCMath.gamma of that impedance against Complex.FIFTY, and the other three entries are
 * zero. Every other mode returns the input unchanged.
 */
SPRM transform(Measurement measurement, SPRM in) {
    Complex imp;
    if (series) {
        imp = ScatteringParameters.GtoZSeriesFromS21(in.s21, in.Zo1, in.Zo2);
    } else if (shunt) {
        imp = ScatteringParameters.GtoZShuntFromS21(in.s21, in.Zo1);
    } else {
        return in;
    }
    return new SPRM(SCMath.gamma(imp, Complex.FIFTY), Complex.ZERO, Complex.ZERO, Complex.ZERO);
}

void incEpoch() {
    epoch.addAndGet(1);
}

SCParamCallBack symmetricChanged = (s) -> {
    // Raising the epoch makes results from a sweep begun under the old setting get skipped.
    incEpoch();
    checkConsistent();
    return null;
};

SCTextParam addSymmetricParam() {
    symmetricParam = paramList.addTextParam(REFLECTION, "symmetry", symmetricChanged, SwingConstants.RIGHT);
    symmetricParam.addOption(symmetricOptions);
    symmetricParam.setRatio(0.999);
    return symmetricParam;
}

SCTextParam addModeParam() {
    modeParam = paramList.addTextParam(ONCE, "mode", modeChange, SwingConstants.RIGHT);
    modeParam.addOption(ONCE, CONTINUOUS);
    modeParam.setJustification(SwingConstants.LEFT);
    modeParam.setRatio(0.999);
    return modeParam;
}

static String hostName = "localhost";

SCStringParam makeHostParam() {
    hostParam = new SCStringParam(null, hostName, "host") {
        public boolean doAction(boolean uncouple) {
            boolean rval = super.doAction(uncouple);
            if (rval) {
                establishCommand();
            }
            return rval;
        }
    };
    hostParam.setJustification(SwingConstants.CENTER);
    hostParam.setRatio(0.999);
    return hostParam;
}

SCFileNameParam makeFilenameParam() {
    // willBeOK passes only names ending in s1p or s2p, ignoring case. Each change raises the epoch
    // and reapplies the extension rule.
    fileNameParam = new SCFileNameParam(null, "file", "/users/operator/zalsanex.s2p") {
        public boolean willBeOK(String s) {
            return fileNameOK(s);
        }
    };
    fileNameParam.addChangeListener(fileNameChangedListener);
    fileNameParam.setJustification(SwingConstants.RIGHT);
    fileNameParam.setRatio(0.999);
    return fileNameParam;
}

SafeChangeListener fileNameChangedListener = new SafeChangeListener((q) -> { fileNameChanged(); });

void fileNameChanged() {
    incEpoch();
    checkConsistent();
}

/**
 * Example: "a.S2P" and "b.s1p" pass, while "c.txt" fails.
 */
boolean fileNameOK(String s) {
    String ext = FileStuff.getExtension(s);
    if (ext.equalsIgnoreCase("s1p")) {
        return true;
    }
    if (ext.equalsIgnoreCase("s2p")) {
        return true;
    }
    return false;
}

/**
 * Hands the work to MyExecuteLater.later under one fixed name.
 */
void later(MyExecuteLater.RunStub f) {
    MyExecuteLater.later("dg8saw_Dialog_later", f);
}

synchronized
void doGo() {
    // The epoch rises before the connection check, so even a refused start makes earlier in-flight
    // results stale.
    incEpoch();
    if (!"Connected".equals(cmdStatus.getValue())) {
        return;
    }
    setDataStatus(Color.WHITE, "Fetching...");

    // a two-sided measurement needs the device reversed by hand, so it can't run continuously
    if (symmetricParam.asText().equals(NOTSYMMETRIC)) {
        modeParam.update(ONCE, false);
    }

    later( () -> {
        // The sweep runs inside the scheduled task. Any reply other than "OK" marks the command
        // side "Disconnected", which also hides GO, and shows "ABORTED" if ProcessData exists.
        ensureProcessData();
        String tmp = commandStream.startSweep();
        if (!"OK".equals(tmp)) {
            setCommandStatus(Color.RED, "Disconnected");
            if (pdSelf != null) {
                setDataStatus(Color.RED, "ABORTED");
            }   
        }
    });
}

synchronized
void go() {
    if (!"Connected".equals(cmdStatus.getValue())) {
        goButton.setFillColor(Color.RED);
        return;
    }
    countParam.grabFocus();
    goButton.setFillColor(Color.WHITE);

    if (goButton.getValue().equals("GO")) {
        if (commandStream == null) {
            return;
        }
        if (CONTINUOUS.equals(modeParam.asText())) {
            goButton.setFillColor(Color.RED);
            goButton.setValue("stop");
        }
        doGo();
    } else {
        if (pdSelf != null) {
            stopProcessData();
        }
        goButton.setFillColor(Color.WHITE);
        goButton.setValue("GO");
    }
}

/**
 * Everything is added to the content pane with no layout manager, so layOut positions each
 * component on every resize. The parameter panel gets a grid of one column with one row per
 * component. GO stays hidden until the status reads "Connected". checkConsistent runs once so the
 * default file name gets the extension that matches the default symmetry.
 */
public Dialog(Window inside) {
    super(inside, "ZALSANEX VNWA");
    self = this;
    getContentPane().setLayout(null);
    add(paramList.getPrimaryImage());
    addModeParam();
    addSymmetricParam();
    paramList.addParam(makeHostParam());
    paramList.addParam(makePortParam());
    paramList.addParam(makeFilenameParam());
    countParam = paramList.addParam("0", "count", null);
    int sz = paramList.getPrimaryImage().getComponents().length;
    paramList.getPrimaryImage().setLayoutGrid(new Dimension(1, sz));
    paramList.getPrimaryImage().setMaintainLayout(false);
    add(cmdStatus);
    add(dataStatus);

    goButton = new SmithButton("GO");
    goButton.setVisible(false);
    add(goButton);

    add(colon);

    add(hostLabel);
    add(fileLabel);

    goButton.addActionListener(goAction);
    addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                layOut();
            }
        });
    addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                reset("Window Closing");
            }
        });
    int fs = PreferencesMenu.getDialogFontSize();
    setSize(fs * 40, fs * 12);
    checkConsistent();
    layOut();
    getContentPane().setBackground(Color.WHITE);
}

WeakActionListener goAction = (source, event) -> {
    go();
};

public Object labelChange(SCSimpleParam param) {
    return null;
}

/**
 * Nests the parameters and the window's w, h, x and y inside one ZALSANEX tag, which
 * fromXMLLikeWorker reads back.
 */
public String toXMLLikeWorker() {
    String rval = "";
    rval = XMLLike.encapsulate("parameters", paramList.toString());
    rval += XMLLike.encapsulate("w", getWidth());
    rval += XMLLike.encapsulate("h", getHeight());
    rval += XMLLike.encapsulate("x", getX());
    rval += XMLLike.encapsulate("y", getY());
    rval = XMLLike.encapsulate(ZALSANEX, rval);
    return rval;
}

public static String toXMLLike() {
    if (self != null) {
        return self.toXMLLikeWorker();
    } else {
        return "";
    }
}

/**
 * Any entry that is missing keeps its default: a size of 40 by 12 font units and a position of
 * 100, 100. Unknown entities are discarded, and the count is reset to zero after loading.
 */
boolean fromXMLLikeWorker(XMLLike xmlLike) {
    xmlLike.takeTagIf(ZALSANEX);
    int fs = PreferencesMenu.getDialogFontSize();
    int w = fs * 40;
    int h = fs * 12;
    int x = 100;
    int y = 100;
    while (xmlLike.continueUntilEnd(ZALSANEX)) {
        if (xmlLike.takeEntityIf("x")) { x = xmlLike.getInteger();
        } else if (xmlLike.takeEntityIf("y")) { y = xmlLike.getInteger();
        } else if (xmlLike.takeEntityIf("w")) { w = xmlLike.getInteger();
        } else if (xmlLike.takeEntityIf("h")) { h = xmlLike.getInteger();
        } else if (xmlLike.takeTagIf("parameters")) {
            paramList.fromXMLLike(xmlLike, "parameters");
        } else {
            xmlLike.discardEntity();
        }
    }

    setSize(w, h);
    setLocation(x, y);
    layOut();
    countParam.update(Complex.ZERO, false);
    return true;
}

public static boolean fromXMLLike(XMLLike xmlLike) {
    return getInstance().fromXMLLikeWorker(xmlLike);
}

/**
 * Acts only when visibility actually changes, and showing the window opens a fresh connection.
 */
public void reveal(boolean visible) {
    boolean already = isVisible();
    if (already == visible) {
        return;
    }
    setVisible(visible);
    if (visible) {
        establishCommand();
    }
}

public static Dialog getInstance() {
    // Created lazily, with GBL.theFrame as the owner window.
    if (self == null) {
        // the constructor registers itself in self
        new Dialog(GBL.theFrame);
    }

    return self;
}

public static void main(String[] args) {
    // hostName must be set before the constructor, because makeHostParam reads it as the host
    // field's starting value.
    hostName = "vnwa-host.example";
    Dialog dialog = new Dialog(null);
    dialog.reveal(true);
    AnalyzeEnv.setLoading(false);
    MyExecuteLater.safeSleep(10000);
}
}
