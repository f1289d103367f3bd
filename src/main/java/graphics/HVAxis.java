/*
 * A Swing axis strip that maps pixel positions along its long side to numeric values, either
 * linearly (offset plus magnification) or logarithmically (a decade exponent at each end), and
 * shows up to twenty value labels plus a banner button. Mouse presses set a pivot value, drags
 * pan, and wheel or arrow keys zoom around the pivot. Every change flows through enforceBounds and
 * reformat, which regenerate tick values, choose digit counts, place labels, hide overlapping ones
 * and record grid-line pixels. The mapping reads the width and height recorded by setSize rather
 * than the component's current size. Caller-supplied listeners hear of layout changes and banner
 * clicks, and the linear view state can be saved and restored as XMLLike text.
 */
package graphics;

import jalnobex.GBL;
import jalnobex.PreferencesMenu;
import jalnobex.SCMath;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import parameters.SmithButton;
import parameters.SmithLabel;

import utilities.FocusForum;
import utilities.KeyEventHandler;
import utilities.KeyEventHolder;
import utilities.MouseEventContainer;
import utilities.S;
import utilities.WeakMouseEventHandler;
import utilities.XMLLike;

public class HVAxis extends JLabel implements WeakMouseEventHandler, KeyEventHandler {
    SmithButton banner;

    /**
     * Selects orientation: 2 or 4 make the axis vertical (see isVertical), and on vertical axes it
     * is also handed to each SmithLabel.
     */
    int justification;
    public String changeReason = "";

    /**
     * Invoked through the banner's own listener registered at construction, so replacing this
     * field with setBannerListener changes what a banner click does without re-registering; by
     * default a click toggles log mode.
     */
    ActionListener bannerListener = e -> flipLogMode();


    /**
     * pivotValue is the linear value last picked with a mouse press, and zooming keeps it on its
     * pixel. offset is the value at pixel 0 before flipping, and magnification is the fraction of
     * the long side per unit value, so 1/magnification is the visible span.
     */
    double pivotValue = 0;
    double offset = 0;
    double magnification = 1;

    boolean logMode = false;

    boolean enableNav = true;

    /**
     * Limits in decades for theScalePtr: with four steps per decade, setScalePtr clamps the
     * pointer to -48..36.
     */
    int maxScaleMagnitude = 9;
    int minScaleMagnitude = -12;

    /**
     * Parallel arrays indexed by label: values positions each label, displayValues is what its
     * text shows, and strings holds that text as formatted by chooseDigits.
     */
    SmithLabel[] labels = new SmithLabel[20];
    double[] values = new double[labels.length];
    double[] displayValues = new double[labels.length];

    String[] strings = new String[labels.length];

    /**
     * Pixels of the labels left visible by the last reformat; cleared and rebuilt on every call.
     */
    ArrayList<Integer> gridLines = new ArrayList<>();

    /**
     * Allowed value range enforced after navigation; in log mode their log10 is taken, so both
     * must be positive there.
     */
    double lowerBound;
    double upperBound;

    void layoutChange(){
        layoutListener.stateChanged(new ChangeEvent(this));
    }

    boolean flip = false;

    /**
     * top is the value wanted at pixel 0 and bottom the value at the far end; when top is larger
     * the axis is flipped. Example: top 100, bottom 0 sets flip and offset 0, and autoScale(100)
     * picks a step of 10.
     */
    public HVAxis(String name, int just, double top, double bottom, ChangeListener cl){
        setName(name);
        banner = new SmithButton(name);
        banner.addActionListener((t, e) -> bannerListener.actionPerformed(e));
        // A null listener keeps the default no-op layoutListener.
        if(cl != null) {
            layoutListener = cl;
        }
        justification = just;
        add(banner);
        banner.setVisible(true);
        this.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                reformat();
            }
        });
        // All twenty labels are created once and reused; reformat only moves, retexts and hides
        // them.
        for(int i = 0; i < labels.length; i++){
            labels[i] = new SmithLabel("?", isVertical() ? just : 0);
            add(labels[i]);
            labels[i].setVisible(true);
        }
        autoScale(Math.abs(top - bottom));
        flip = top > bottom;
        // Either way offset becomes the smaller end, because under flip valueOfPixel mirrors the
        // pixel before applying offset.
        if(flip){
            offset = bottom;
        }else{
            offset = top;
        }
        upperBound = Math.max(bottom, top);
        lowerBound = Math.min(bottom, top);
        reformat();
        layoutChange();
    }


    /**
     * theScalePtr indexes an endless 1, 2, 2.5, 5 sequence of label steps, four per decade, with 0
     * meaning a step of 1; see computeScale.
     */
    int theScalePtr = 0;
    double scales[] = {1, 2, 2.5, 5};


    double log10(double d) {
        return Math.log(d) / Math.log(10);
    }

    double exp10(double d) {
        return Math.exp(d * Math.log(10));
    }


    /**
     * Does nothing while navigation is disabled. The banner gains an "lg " prefix in log mode, and
     * bounds are re-enforced because each mode keeps its own view state.
     */
    HVAxis flipLogMode() {
        if(!enableNav) return this;
        logMode = !logMode;
        banner.setValue((logMode ? "lg " : "") + getName());
        enforceBounds();
        reformat();
        layoutChange();
        return this;
    }


    /**
     * Sets the step so span covers about ten steps, and sets magnification so the long side shows
     * exactly ten steps. Example: span 37 picks step 5 and magnification 0.02, so the axis shows
     * 50 units.
     */
    void autoScale(double span) {
        setScalePtr(chooseScalePtr(span));
        magnification = 1.0 / Math.abs(getScale() * 10);
        theScalePtr = chooseScalePtr(span);
    }

    /**
     * Scans every pointer from the coarsest downward and keeps the step that divides span closest
     * to ten times. Example span 37: step 2.5 gives 14.8 (off by 4.8) and step 5 gives 7.4 (off by
     * 2.6), so 5 wins. Ties keep the coarser step because the comparison is strict, and a span of
     * 0 makes every step tie, which returns the coarsest.
     */
    int chooseScalePtr(double span) {
        double distance = Double.MAX_VALUE;
        int chosen = 1;
        for (int scalePtr = maxScaleMagnitude * scales.length;
             scalePtr > minScaleMagnitude * scales.length;
             scalePtr--) {
            double scale = computeScale(scalePtr);
            double tmp = span / scale;
            if (Math.abs(10.0 - tmp) < distance) {
                distance = Math.abs(10.0 - tmp);
                chosen = scalePtr;
            }
        }
        return chosen;
    }


    double getScale() {
        return computeScale(theScalePtr);
    }

    /**
     * Non-negative pointers give scales[ptr % 4] times 10^(ptr / 4), so pointer 5 is 2 × 10 = 20.
     * Negative pointers count down from the top of the table: -1 is 5 × 0.1 = 0.5, -2 is 0.25, -4
     * is 0.1 and -5 is 0.05, so steps stay monotonic across zero.
     */
    double computeScale(int scalePtr) {
        int len = scales.length;
        double val;
        if (scalePtr >= 0) {
            val = scales[scalePtr % len];
            val = val * exp10(scalePtr / len);
        } else {
            int tmp = -scalePtr - 1;
            int exp = tmp / scales.length;
            tmp = tmp - exp * scales.length;
            val = scales[len - 1 - tmp];
            val = val * exp10(-exp - 1);
        }
        return val;
    }

    /**
     * Based on the size recorded by setSize, not the component size, which setSize enlarges.
     */
    int getShortSide(){
        return Math.min(heightAsSet, widthAsSet);
    }

    int getLongSide(){
        return Math.max(heightAsSet, widthAsSet);
    }


    /**
     * Under flip the pixel is mirrored first, in both modes. Linear example: long side 500,
     * magnification 0.02 and offset 10 put pixel 250 at 250/500/0.02 + 10 = 35.
     */
    double valueOfPixel(double pixel) {
        if(flip){
            pixel = getLongSide() - pixel;
        }
        if (logMode) return logValueOfPixel(pixel);
        double tmp = pixel;
        tmp = tmp / (double) getLongSide();
        tmp = tmp / magnification;
        tmp += offset;
        return tmp;
    }


    /**
     * Inverse of valueOfPixel: the mirror is applied after the mode mapping, and the result is
     * truncated to a whole pixel.
     */
    double pixelOfValue(double val) {
        double tmp;
        if (logMode) {
            tmp = logPixelOfValue(val);
        } else {
            tmp = val;
            tmp -= offset;
            tmp *= magnification;
            tmp *= (double) getLongSide();
        }
        if(flip){
            tmp = getLongSide() - tmp;
        }
        return (int) tmp;
    }

    Color spanColor = new Color(0, 0, 0, 25);

    int heightAsSet, widthAsSet;

    /**
     * Draws a two-pixel line at the pivot across the short side only while the pointer is over the
     * axis, as tracked by setInside.
     */
    public void paintComponent(Graphics g){
        Graphics2D g2 = (Graphics2D)g;
        if(isInside) {
            g2.setStroke(new BasicStroke(2));
            int pv = (int)pixelOfValue(logMode ? logPivotValue : pivotValue);
            if (isVertical()) {
                g2.drawLine(0, pv, getShortSide(), pv);
            } else {
                g2.drawLine(pv, 0, pv, getShortSide());
            }
        }
        if(isVertical()){
            g2.setColor(spanColor);
        } else {
            g2.setColor(spanColor);
        }
    }

    /**
     * Returns the pixel rows a quarter and three quarters of the way down the component; a height
     * of 400 gives {100, 300}.
     */
    int[] getSpan(){
        double from = (getHeight() * 1.0)/4;
        double to = (getHeight() * 3.0)/4;
        return new int[]{(int)from, (int)to};
    }


    /**
     * Records the requested size for the value mapping, then grows the component by half a label
     * along the axis (h/20/2 when vertical, w/10/2 otherwise). Example: a vertical 60×400 axis
     * gets 60×21 labels and becomes 60×410.
     */
    public void setSize(int w, int h) {
        heightAsSet = h;
        widthAsSet = w;
        int extraW = 0, extraH = 0;
        if (isVertical()) {
            extraH += h/20/2;
        } else {
            extraW += w/10/2;
        }
        super.setSize(w + extraW, h + extraH);
    }

    public void setSize(Dimension d) {
        setSize(d.width, d.height);
    }


    public boolean isVertical() {
        if ((justification == 2) || (justification == 4)) {
            return true;
        }
        return false;
    }



    /**
     * Tries one digit, then two, and so on, until each value's text differs from the texts of the
     * values 10 pixels either side, so neighbouring positions read differently; it stops after
     * nine digits. The label strings come from displayValues formatted with the final count.
     */
    void chooseDigits() {
        int numDigits = 0;
        boolean bad = true;
        while (bad) {
            bad = false;
            numDigits++;
            int i = 0;
            for (i = 0; i < values.length; i++) {
                int pv = (int) pixelOfValue(values[i]);
                double aVal = valueOfPixel(pv - 10);
                double cVal = valueOfPixel(pv + 10);
                String aText = SCMath.doubleToEng(aVal, numDigits);
                String bText = SCMath.doubleToEng(values[i], numDigits);
                String cText = SCMath.doubleToEng(cVal, numDigits);
                double displayValue = displayValues[i];
                strings[i] = SCMath.doubleToEng(displayValue, numDigits, true);
                bad = bad || aText.equals(bText) || bText.equals(cText);
            }
            if (numDigits > 8) {
                return;
            }
        }
    }

    static S myS = new S();


    /**
     * A supplied GenerateValueMap fills both arrays from the values at pixel 0 and at the far end,
     * which come in reverse order under flip. Otherwise log or linear spacing fills values, and
     * Utilities.arrayCopy pairs them with displayValues before the digits are chosen.
     */
    void generateLabels(){
        if(generateValueMap != null){
            generateValueMap.generate(values, displayValues, valueOfPixel(0), valueOfPixel(getLongSide()));
        } else
        if (logMode) {
            generateLogValues();
            Utilities.arrayCopy(displayValues, values);
        } else {
            generateLinearValues();
            Utilities.arrayCopy(displayValues, values);
        }
        chooseDigits();
    }

    /**
     * Truncates the smaller visible end toward zero to a multiple of the step: 13.7 with step 5
     * gives 10, and -13.7 gives -10.
     */
    double firstValue(){
        double scale = getScale();
        double start = Math.min(valueOfPixel(0), valueOfPixel(getLongSide()));
        long startMod = (long)(start / scale);
        start = startMod * scale;
        return start;
    }


    /**
     * Twenty evenly stepped values from firstValue; the view holds about ten steps, so the rest
     * fall beyond the far end.
     */
    void generateLinearValues(){
        double scale = getScale();
        double start = firstValue();
        for(int i = 0; i < labels.length; i++){
            double val = start + i * scale;
            values[i] = val;
        }
    }


    /**
     * Labels are a twentieth of the height on a vertical axis and a tenth of the width on a
     * horizontal one; the banner takes the same size at the origin.
     */
    void reformat(){
        Dimension labelDim;
        if(isVertical()){
            labelDim = new Dimension(widthAsSet, heightAsSet/20 + 1);
        } else {
            labelDim = new Dimension(widthAsSet/10, heightAsSet + 1);
        }
        banner.setSize(labelDim);
        banner.setLocation(0, 0);
        generateLabels();

        // If every generated value is equal, all labels would stack on one pixel, so they are
        // spread evenly instead, with label i at longSide*i/20.
        int i;
        for(i = 1; i < values.length; i++){
            if(values[i - 1] != values[i]) break;
        }
        boolean allTheSame = (i == values.length);


        gridLines.clear();
        for(i = 0; i < labels.length; i++){
            labels[i].setSize(labelDim);
            double v = values[i];
            int pixel = (int)pixelOfValue(v);
            if(allTheSame) pixel = getLongSide() * i / values.length;
            if(isVertical()){
                labels[i].setLocation(0, pixel - labelDim.height/2);
            } else {
                labels[i].setLocation(pixel - labelDim.width/2, 0);
            }
            labels[i].setValue(strings[i]);
            // A label is hidden when its visible bounds touch the bounds of any earlier label,
            // hidden or not, so array order decides which labels survive; only surviving labels
            // add grid lines.
            Rectangle vb = labels[i].getVisibleBounds();
            int b;
            for(b = 0; b < i; b++){
                Rectangle bnds = labels[b].getBounds();
                if(vb.intersects(bnds)) break;
            }
            boolean visible =  (b == i);
            if(visible) {   gridLines.add(pixel); }

            labels[i].setVisible(visible);
        }
        GBL.paintThis(this);

    }

    boolean isInside = false;
    MouseEventContainer lastButtonEvent;

    /**
     * Tests the point against the component's own area placed at the origin, and repaints only
     * when the hover state changes.
     */
    void setInside(Point p){
        Rectangle bnds = getBounds();
        bnds.x = 0;
        bnds.y = 0;
        boolean inside = bnds.contains(p);
        if(inside != isInside) {
            isInside = inside;
            GBL.paintThis(this);
        }
    }


    /**
     * Move, enter and exit only update the hover state and return false. Every other event goes to
     * the current mode's handler and is followed by a layout notice, bound enforcement and a
     * reformat, returning true.
     */
    public boolean mouseEventHandler(MouseEventContainer meh){
        if(!isVisible()) return false;

        Point p = meh.getLocationInThis(this);
        setInside(p);
        if(meh.movedP()){
            return false;
        }
        if(meh.enteredP()){
            return false;
        }
        if(meh.exitedP()){
            return false;
        }
        if(logMode) {
            logMouseEventHandler(meh);
        }else {
            linearMouseEventHandler(meh);
        }
        layoutChange();
        enforceBounds();
        reformat();
        return true;
    }


    /**
     * A press without a drag on button 1 or 3 picks the pivot, snapped to the step unless Ctrl is
     * held, even when navigation is disabled; everything after this needs navigation.
     */
    boolean linearMouseEventHandler(MouseEventContainer meh){
        Point p = meh.getLocationInThis(this);
        int newPixel = isVertical() ? p.y : p.x;
        if(!meh.draggedP() && (meh.btn1P() || meh.btn3P())){
            pivotValue = valueOfPixel(newPixel);
            if(!meh.ctrlP()) {
                pivotValue = snap(pivotValue);
            }
            FocusForum.grabFocus(getName(), this);
            GBL.paintThis(this);
            lastButtonEvent = meh;
            return true;
        }

        if(!enableNav) return true;

        // Pans so the pivot value follows the pointer. Example: long side 500 and magnification
        // 0.02 give 0.1 per pixel, so a pointer 30 pixels past the pivot lowers offset by 3. Under
        // flip the per-pixel increment is negative, which reverses the shift.
        if(meh.draggedP()) {
            int diff = (int)(newPixel - pixelOfValue(pivotValue));
            if (diff == 0) return true;
            double inc = valueOfPixel(1) - valueOfPixel(0);
            double move = -inc * diff;
            offset += move;
            reformat();
            return true;
        }
        // After a press made without Ctrl, releasing snaps the value at pixel 0 to a step multiple
        // so ticks land on whole steps.
        if(meh.releasedP() && (lastButtonEvent != null) && !lastButtonEvent.ctrlP()){
            double tmp = valueOfPixel(0);
            double shouldBe = tmp;
            shouldBe = snap(tmp);
            offset += shouldBe - tmp;
            reformat();
        }
        // Ctrl selects continuous zoom; otherwise each filtered notch moves one place in the
        // 1-2-2.5-5 sequence.
        if(meh.wheelP()){
            processWheel(meh.ctrlP(), meh.wheelAmount(), false);
        }
        return true;
    }

    int wheelAccumulator = 0;
    /**
     * Accumulates wheel notches and releases them in units of the preference divisor, keeping the
     * remainder; arrow keys use a divisor of 1. Example with divisor 3: notches 1 and 1 return 0
     * and 0, and a third returns 1 and empties the accumulator. An accumulated -4 returns -1 and
     * keeps -1, since Java's % keeps the sign.
     */
    int wheelLPF(int amount, boolean wasArrow){
        wheelAccumulator += amount;
        int lpf = PreferencesMenu.getWheelLowPassFilter();
        if(wasArrow) lpf = 1;
        amount = wheelAccumulator/lpf;
        if(amount == 0){
            return 0;
        }
        wheelAccumulator = wheelAccumulator % lpf;

        return amount;
    }

    public void processWheel(boolean continuous, int amount, boolean wasArrow){
        amount = wheelLPF(amount, wasArrow);
        if(amount == 0) return;

        if(continuous){
            processWheelContinuous(amount);
        } else {
            processWheelQuanta(amount, wasArrow);
        }
    }



    /**
     * Clamps val into the range spanned by a and b, given in either order: (10, 15, 0) gives 10.
     */
    double enforceRange(double a, double val, double b){
        double low = Math.min(a, b);
        double high = Math.max(a, b);
        double tmp = val;

        tmp = Math.max(tmp, low);
        tmp = Math.min(tmp, high);
        return tmp;
    }



    void setScalePtr(int val){
        theScalePtr = val;
        theScalePtr = (int)enforceRange(minScaleMagnitude * scales.length, theScalePtr, maxScaleMagnitude * scales.length);
    }


    /**
     * Positive amounts move to finer steps and zoom in. Going from step 10 to step 5 gives a gain
     * of 0.5, which doubles magnification around the pivot.
     */
    void zoom(int amount){
        double gain = getScale();
        setScalePtr(theScalePtr - amount);
        gain = getScale()/gain;
        if(!zoomIf(gain)) setScalePtr(theScalePtr + amount);
    }

    /**
     * Returns the generated value nearest to val, skipping Double.MAX_VALUE entries, and 0 when no
     * entry qualifies.
     */
    double newsnap(double val){
        double distance = Double.MAX_VALUE;
        double chosen = 0;

        for (int i = 0; i < values.length; i++){
            if(values[i] != Double.MAX_VALUE){
                double tmp = Math.abs(val - values[i]);
                if(tmp < distance){
                    distance = tmp;
                    chosen = values[i];
                }
            }
        }
        return chosen;
    }

    /**
     * Rounds to the nearest step multiple, with halves going away from zero. With step 5, 7.4
     * becomes 9.9, truncates to 1 and returns 5, while -7.6 becomes -10.1 and returns -10.
     */
    double snap(double d){
        double scale = getScale();
        double rounded = d + (Math.signum(d)*getScale()/2);
        long mod = (long)(rounded / scale);
        d = mod * getScale();
        return d;
    }


    /**
     * Keeps the pivot on its pixel: after rescaling, offset is shifted by however far the value at
     * that pixel drifted, and pivotValue is reset to the value at that whole pixel.
     */
    boolean zoomIf(double gain){
        double pv = pixelOfValue(pivotValue);
        magnification = magnification/gain;
        double diff = valueOfPixel(pv) - pivotValue;
        offset = offset - diff;
        pivotValue = valueOfPixel(pv);
        reformat();
        return true;
    }

    /**
     * Zooms by the preference wheel scale plus one per filtered event, inward for positive
     * amounts; a scale of 0.1 would grow magnification by a factor of 1.1. The step is then
     * re-chosen from the new visible span, so the labels keep about ten steps.
     */
    public void processWheelContinuous(int amount){
        double gain = GBL.thePreferencesMenu.getWheelScale(3);
        gain = gain + 1;
        if(amount > 0){
            gain = 1/gain;
        }
        if(!zoomIf(gain)) {
            autoScale(valueOfPixel(0) - valueOfPixel(getLongSide()));
        }
        setScalePtr(chooseScalePtr(Math.abs(1.0 / magnification)));
        reformat();

    }

    public void processWheelQuanta(int amount, boolean wasArrow){
        zoom(amount);
    }

    /**
     * Writes log mode as an empty flag entity only when it is on, followed by offset and
     * magnification.
     */
    public String toXMLLike(){
        String rval = "";

        if(logMode){
            rval += XMLLike.encapsulate("logMode", "");
        }
        rval += XMLLike.encapsulate("off", offset);
        rval += XMLLike.encapsulate("mag", magnification);
        return rval;
    }

    /**
     * Reads entities until the end of the current tag and discards unknown ones; logMode starts
     * false, so an absent flag means linear. The step pointer is then rebuilt from the restored
     * visible span, 1/magnification.
     */
    public void fromXMLLike(XMLLike xmlLike){
        String name = xmlLike.peekName();
        xmlLike.takeTagIf(name);
        logMode = false;
        while(xmlLike.continueUntilEnd(name)){
            if(xmlLike.takeEntityIf("logMode")){
                logMode = true;
                continue;
            }
            if(xmlLike.takeEntityIf("off")){
                offset = xmlLike.getDouble();
                continue;
            }

            if(xmlLike.takeEntityIf("mag")){
                magnification = xmlLike.getDouble();
                continue;
            }
            xmlLike.discardEntity();
        }
        setScalePtr(chooseScalePtr(Math.abs(1.0 / magnification)));
        reformat();
    }


    public boolean blankLabelP(double val){
        return false;
    }


    ActionListener bannerActionListener = null;

    public void setBannerActionListener(ActionListener al){
        bannerActionListener = al;
    }

    @Override
    public void keyEventHandler(KeyEventHolder keh) {
        if(!enableNav) return;
        if(!keh.pressedP()) return;
        if(logMode){
            logKeyEventHandler(keh);
        } else {
            linearKeyEventHandler(keh);
        }
        enforceBounds();
    }

    /**
     * Left or Down zooms out and Right or Up zooms in by one notch, passing wasArrow so the wheel
     * filter does not hold the key back; Ctrl or Alt makes the zoom continuous.
     */
    void linearKeyEventHandler(KeyEventHolder keh){

        if(keh.isKeyCode(keh.VK_LEFT, keh.VK_DOWN)){
            processWheel(keh.ctrlP() || keh.altP(), -1, true);
        } else if(keh.isKeyCode(keh.VK_RIGHT, keh.VK_UP)){
            processWheel(keh.ctrlP() || keh.altP(), 1, true);
        }
    }

    public int getJustification(){
        return justification;
    }

    public void setVisible(boolean foo){
        super.setVisible(foo);
    }

    /****
     * log mode code
     */

    double log10Min = -15;
    /**
     * log10Top is the exponent at pixel 0 and log10Bottom the exponent at the far end, before
     * flipping; log10Min and log10Max bound both.
     */
    double log10Max = 15;

    double log10Top = 0;
    double log10Bottom = 5;


    /**
     * Pivot for log-mode zooms, kept separate from pivotValue; logLastPixel is the pointer pixel
     * the current drag is measured from.
     */
    double logPivotValue = 1;
    int logLastPixel;

    /**
     * Interpolates the exponent linearly along the long side: exponents 0 to 5 over 500 pixels put
     * pixel 200 at 10^2 = 100.
     */
    double logValueOfPixel(double pixel){
        double fraction = pixel / getLongSide();
        double tmp = exp10((log10Bottom - log10Top)*fraction + log10Top);
        return tmp;
    }

    /**
     * Inverse of logValueOfPixel: on that same axis, 100 maps back to pixel 200.
     */
    double logPixelOfValue(double val){
        double log10Val = log10(val);
        double fraction = (log10Val - log10Top)/(log10Bottom -log10Top);
        double tmp = fraction * getLongSide();
        return tmp;
    }


    /**
     * A press snaps the pivot to the value of the label nearest in pixels; unlike the linear
     * handler, later events return false when navigation is disabled.
     */
    public boolean logMouseEventHandler(MouseEventContainer meh){
        Point p = meh.getLocationInThis(this);
        setInside(p);
        int newPixel = isVertical() ? p.y : p.x;

        if(!meh.draggedP() && (meh.btn1P() || meh.btn3P())){
            logLastPixel = newPixel;
            logPivotValue = valueOfPixel(logLastPixel);
            if(!meh.ctrlP()) {
                logPivotValue = logSnapToPixel(newPixel);
            }
            FocusForum.grabFocus(getName(), this);
            GBL.paintThis(this);
            lastButtonEvent = meh;
            GBL.paintThis(this);
            return true;
        }

        if(!enableNav) return false;

        // Shifts both exponents by the exponent per pixel times the pointer movement, but only if
        // both stay strictly inside the limits, and the drag origin moves only when the shift is
        // applied. Example: 5 decades over 500 pixels give 0.01 per pixel, so 50 pixels pan half a
        // decade.
        if(meh.draggedP()) {
            int diff = newPixel - logLastPixel;
            if (diff == 0) return true;
            double inc = (log10Bottom - log10Top) / getLongSide();
            if (log10Top - inc * diff > log10Min && log10Bottom - inc * diff < log10Max) {
                if (flip) diff = -diff;
                log10Top -= inc * diff;
                log10Bottom -= inc * diff;
                logEnforceLimits();
                reformat();
                logLastPixel = newPixel;
            }
            return true;
        }
        // On release after a press made without Ctrl, both exponents move together so the top end
        // lands on the label value nearest the top end's pixel.
        if(meh.releasedP() && (lastButtonEvent != null) && !lastButtonEvent.ctrlP()){
            int pov = (int)pixelOfValue(exp10(log10Top));
            double shouldBe = logSnapToPixel(pov);
            double tmp = log10(shouldBe) - log10Top;
            log10Top = log10Top + tmp;
            log10Bottom = log10Bottom + tmp;
        }
        if(meh.wheelP()){
            logProcessWheel(meh.ctrlP(), meh.wheelAmount(), false);
        }
        return true;
    }

    /**
     * Compares against the label centres placed by the last reformat, hidden labels included, and
     * skips Double.MAX_VALUE entries; returns 0 when none qualify.
     */
    double logSnapToPixel(int at){
        double distance = Double.MAX_VALUE;
        double chosen = 0;

        for (int i = 0; i < values.length; i++){
            if(values[i] != Double.MAX_VALUE){
                int loc;
                if(isVertical()){
                    loc = labels[i].getY() + labels[i].getHeight()/2;
                } else {
                    loc = labels[i].getX() + labels[i].getWidth()/2;
                }
                double tmp = Math.abs(loc - at);
                if(tmp < distance){
                    distance = tmp;
                    chosen = values[i];
                }
            }
        }
        return chosen;
    }


    /**
     * In logZoom a gain above 1 narrows the span, so positive amounts zoom in here, as they do in
     * linear mode.
     */
    public void logProcessWheelContinuous(int amount){
        double gain = GBL.thePreferencesMenu.getWheelScale(3);
        gain = gain + 1;
        if(amount < 0){
            gain = 1/gain;
        }
        logZoom(gain);
    }

    /**
     * Through logZoom, each positive notch narrows the span to 18/19 of itself and each negative
     * notch widens it to 21/20.
     */
    public void logProcessWheelQuanta(int amount, boolean wasArrow){
        for(;amount > 0; amount--){
            logZoom(20.0/19);
        }
        for(;amount < 0; amount++){
            logZoom(19.0/20);
        }
    }

    /**
     * Shrinks the span by delta = span × (gain - 1), split so the pivot keeps its fractional
     * position. Example: exponents 0..5 with pivot 10 (fraction 0.2) and gain 20/19 give delta ≈
     * 0.263. Top rises 0.053 and bottom falls 0.211, leaving a span of 4.737 with the pivot still
     * at 0.2.
     */
    void logZoom(double gain) {
        double log10Pivot = log10(logPivotValue);
        // log10Pivot == 0 for pivots of 1;
        double span = log10Bottom - log10Top;
        double fraction = (log10Pivot - log10Top) / span;
        double delta = span * gain - span;
        log10Top += delta*fraction;
        log10Bottom -= delta*(1-fraction);
        logEnforceLimits();
        reformat();
    }

    /**
     * Top stays within -15..14 and bottom within -14..15.
     */
    void logEnforceLimits() {
        log10Top = enforceRange(log10Min, log10Top, log10Max - 1);
        log10Bottom = enforceRange(log10Min + 1, log10Bottom, log10Max);
    }

    void logKeyEventHandler(KeyEventHolder keh){

        // Same as the linear keys, except that only Ctrl selects continuous zoom.
        if(keh.isKeyCode(keh.VK_LEFT, keh.VK_DOWN)){
            logProcessWheel(keh.ctrlP(), -1, true);
        } else if(keh.isKeyCode(keh.VK_RIGHT, keh.VK_UP)){
            logProcessWheel(keh.ctrlP(), 1, true);
        }
    }


    /**
     * Shares wheelAccumulator with the linear path.
     */
    public void logProcessWheel(boolean continuous, int amount, boolean wasArrow){
        amount = wheelLPF(amount, wasArrow);
        if(amount == 0) return;

        if(continuous){
            logProcessWheelContinuous(amount);
        } else {
            logProcessWheelQuanta(amount, wasArrow);
        }
    }


    /**
     * Row n lists the mantissas used when about n labels per decade fit, and rows 0 and 1 use only
     * 1. Order matters: generateLogValues places each mantissa across all decades before moving to
     * the next, so 1s fill first, then 3s, and reformat's overlap test favours earlier entries.
     */
    public static double allPoints[][] = {
            {1},
            {1},
            {1,3},
            {1,3,6},
            {1,3,6,2},
            {1,3,6,2,8},
            {1,3,6,2,8,4},
            {1,3,6,2,8,4,5},
            {1,3,6,2,8,4,5,7},
            {1,3,6,2,8,4,5,7,9},
    };

    /**
     * Spans under half a decade fall back to linear spacing. Otherwise twenty labels over
     * exponents 0..5 give four per decade and mantissas {1, 3, 6, 2}, and decades -1 through 5 are
     * scanned. Values above exp10(log10Bottom) are dropped, the largest value below
     * exp10(log10Top) takes the slot after the last filled one, and any remaining slots get
     * Double.MIN_VALUE.
     */
    void generateLogValues() {

        double from = exp10(log10Top);
        double to = exp10(log10Bottom);
        if (Math.abs(log10Bottom - log10Top) < 0.5) {
            generateLinearValuesForLog();
            return;
        }


        double logFrom = log10Top;
        double logTo = log10Bottom;

        int nppo = (int) (values.length / (logTo - logFrom));

        nppo = Math.min(nppo, allPoints.length - 1);

        double[] points = allPoints[nppo];

        int numOctives = (int) Math.abs(logFrom - logTo) + 1;
        int octiveStride = 1;
        // With only mantissa 1 and more decades than the nineteen free slots, decades are skipped:
        // 30 decades give 31 candidates and a stride of 31/20 + 1 = 2.
        boolean largeStride = (points.length == 1) && (numOctives > values.length - 1);
        if (largeStride) {
            octiveStride = numOctives / values.length + 1;
        }
                int ptr = 0;
        double maxValueLessThanFrom = Double.MIN_VALUE;
        // the last slot is kept for maxValueLessThanFrom
        for (int p = 0; p < points.length && ptr < values.length - 1; p++) {
            for (double octive = (int) logFrom - 1; octive <= (int) logTo; octive += octiveStride) {
                double val = exp10(octive) * points[p];
                if (val > to) continue;
                if (val < from) {
                    maxValueLessThanFrom = Math.max(maxValueLessThanFrom, val);
                    continue;
                }
                values[ptr++] = val;
                if (ptr == values.length - 1) break;
            }
        }
        values[ptr++] = maxValueLessThanFrom;
        while (ptr < values.length) {
            values[ptr++] = Double.MIN_VALUE;
        }
    }

    /**
     * Picks a linear step from the value span, as chooseScalePtr does in linear mode, and starts
     * at exp10(log10Top) truncated to a multiple of that step.
     */
    private void generateLinearValuesForLog() {
        double span = exp10(log10Bottom) - exp10(log10Top);

        int p = chooseScalePtr(span);
        double increment = computeScale(p);
        double start = exp10(log10Top);
        long multiple = (long) (exp10(log10Top) / increment);
        start = increment * multiple;


        for (int i = 0; i < labels.length; i++) {
            double val = start + i * increment;
            values[i] = val;
        }
    }

    void enforceBounds(){
        if(logMode){
            logEnforceBounds();
        } else {
            linearEnforceBounds();
        }
    }

    /**
     * Smallest and largest values shown, taken from pixel 0 and the last pixel in whichever order
     * flip gives.
     */
    double lowestValue(){
        double vop0 = valueOfPixel(0);
        double voph = valueOfPixel(getLongSide() - 1);
        return Math.min(vop0, voph);
    }

    double highestValue(){
        double vop0 = valueOfPixel(0);
        double voph = valueOfPixel(getLongSide() - 1);
        return Math.max(vop0, voph);
    }

    /**
     * First rescales if the view is wider than the allowed range, then slides offset so the low
     * end is not below lowerBound and the high end is not above upperBound. Example: bounds 0..100
     * with a view of -5..45 raise offset by 5 to show 0..50.
     */
    void linearEnforceBounds(){
        boolean change = false;
        double visualSpan = Math.abs(lowestValue() - highestValue());
        double maxSpan = Math.abs(upperBound - lowerBound);
        if(visualSpan > maxSpan){
            autoScale(maxSpan);
            change = true;
        }


        if(lowestValue() < lowerBound){
            offset += lowerBound - lowestValue();
            change = true;
        }
        if(highestValue() > upperBound){
            offset -= highestValue() - upperBound;
            change = true;
        }
        if(change) reformat();
    }

    /**
     * Applies the same rules in exponents: the span is capped at the bounds' decade span, then
     * both ends slide together to sit within log10 of the bounds.
     */
    void logEnforceBounds(){
        boolean change = false;
        double visualSpan = Math.abs(log10Top - log10Bottom);
        double maxSpan = Math.abs(log10(upperBound) - log10(lowerBound));
        if(visualSpan > maxSpan) {
            log10Bottom = log10Top + maxSpan;          change = true;
        }


        if(log10Top < log10(lowerBound)) {
            double diff = log10Top - log10(lowerBound);
            log10Top -= diff;
            log10Bottom -= diff;
            change = true;
        }
        if(log10Bottom > log10(upperBound)){
            double diff = log10Bottom - log10(upperBound);
            log10Top -= diff;
            log10Bottom -= diff;
            change = true;

        }
        if(change) reformat();
    }

    /**
     * Lets a caller supply its own label values and display values for the range between the
     * values at pixel 0 and at the far end; generateLabels ignores the returned boolean.
     */
    public interface GenerateValueMap{
        boolean generate(double[] values, double[] displayValues, double low, double high);

    }
    GenerateValueMap generateValueMap = null;

    public HVAxis setGenerateValueMap(GenerateValueMap vm){
        generateValueMap = vm;
        return this;
    }
    
    /**
     * Disabling blocks log-mode toggling, keys, drags, release snapping and wheel zoom, but a
     * press still picks the pivot; the banner colour shows the state.
     */
    public HVAxis enableNavigation(boolean doit){
        enableNav = doit;
        if(doit){
            banner.setFillColor(Color.WHITE);
        } else {
            banner.setFillColor(getBackground());
        }
        return this;
    }

    public HVAxis setBannerListener(ActionListener al){
        bannerListener = al;
        return this;
    }



    /**
     * Defaults to a no-op; setLayoutListener fires the new listener once immediately.
     */
    ChangeListener layoutListener = e -> {};

    public HVAxis setLayoutListener(ChangeListener sl){
        layoutListener = sl;
        layoutChange();
        return this;
    }

    /**
     * Returns the list itself, which each reformat clears and refills.
     */
    public ArrayList<Integer> getGridLines(){
        return gridLines;
    }

    /**
     * The upper bound comes first; the current view is pulled inside the new range and listeners
     * are notified.
     */
    public HVAxis setBounds(double upper, double lower){
        upperBound = upper;
        lowerBound = lower;
        enforceBounds();
        layoutChange();
        return this;
    }


    public interface SelectionListener{
        public void selected(HVAxis axis, MouseEventContainer meh);
    }


}
