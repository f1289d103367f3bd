/*
 * Keeps an ordered set of parameter widgets for one holder and shows each in a normal or an
 * extended panel, chosen by the parameter's display space. Parameters are looked up by label,
 * legacy name, alias or dotted suffix, and are built from saved XML-like text by getProcessNVPair
 * and newBindParam. toString writes them back out in the same per-parameter order (name, value,
 * sweep, format, subtype extras) that the reader expects. Adding a parameter replaces any earlier
 * one with the same key, and removal takes it out of both panels and the list before relaying out.
 */
package params;

import jalnobex.Complex;
import jalnobex.GBL;
import jalnobex.SCMath;
import jalnobex.SimNEC;

import components.ComponentBase;

import interfaces.FOfInt;
import interfaces.Holder;

import interp.Syntax;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lists.ParamList;

import parameters.SCParamCallBack;
import parameters.SmithLabel;

import universe.Universe;

import utilities.S;
import utilities.WarningFrame;
import utilities.XMLLike;

public class SCParamList implements SCParamCallBack, Holder {
    /**
     * Holds parameters whose displaySpace is the default space; extendedImage below holds those in
     * the extended space and is registered with Extended only when used.
     */
    ParamListImage normalImage = new ParamListImage();
    ParamListImage extendedImage = new ParamListImage();

    public ParamListImage getPrimaryImage() {
        return normalImage;}

    /**
     * The ordered list that lookups, serialization and ensureOrder work on; setNewParameterList
     * replaces it wholesale.
     */
    public ParamList params = new ParamList();

    FOfInt setRowCount = null;

    /**
     * Delegates with maintainLayout set to true.
     */
    public SCParamList(Holder h) { this(h,true); }
    Holder holder = null;
    public Holder getHolder() { return holder; }
    public void setHolder(Holder h) { holder = h; }

    public SCParamList(Holder h,boolean maintainLayout) {
        holder = h; normalImage.setMaintainLayout(maintainLayout);
    }

    public void paintComponent(Graphics g) { }

    void dump() {
        Component[] components = normalImage.getComponents();
        for (Component comp : components) S.p("Component:",comp.getName(),comp);
    }

    /**
     * Returns the first parameter in list order that owns keyboard focus, or null when none does.
     */
    public SCSimpleParam seekFocus() {
        for (SCSimpleParam sp:params) {
            if (sp.isFocusOwner()) return sp;
        }
        return null;
    }

    /**
     * An index at or past the end is ignored rather than failing.
     */
    public void getFocus(int i) {
        if (params.size() > i) {
            params.get(i).getFocus();
        }
    }

    /**
     * Compares case-insensitively against every legacy name; with no match, including an empty
     * legacy list, the result is false.
     */
    public boolean usingLegacyName(String name, SCSimpleParam param) {
        boolean rval = false;
        for (String s:param.legacyNames) if (s.equalsIgnoreCase(name)) return true;
        return rval;
    }

    /**
     * The label is matched case-insensitively, but aliases only by exact list membership. When set
     * is true and an alias matched, the label is renamed to that alias, so that a later exact
     * findParamByName for the alias finds it; for example, a parameter labelled X with alias Y
     * becomes Y after findParamByAKA("Y",true).
     */
    public SCSimpleParam findParamByAKA(String name, boolean set) {
        for (SCSimpleParam s:params) {
            String tmp = s.getLabelText();
            if (tmp.equalsIgnoreCase(name)) return s;
            if (s.alsoKnownAs.size() != 0) {
                int ind = s.alsoKnownAs.indexOf(name);
                if (ind >= 0) {
                    if (set) s.setLabelText(name);
                    return s;
                }
            }
        }
        return null;
    }

    public SCSimpleParam get(String name) { return findParamByName(name); }

    /**
     * Exact, case-sensitive label match, or a case-insensitive legacy name; the first hit in list
     * order wins.
     */
    public SCSimpleParam findParamByName(String name) {
        for (SCSimpleParam s:params) {
            String tmp = s.getLabelText();
            if (tmp.equals(name)) return s;
            if (usingLegacyName(name,s)) return s;
        }
        return null;
    }

    public SCSimpleParam newBindParam(String  paramType, String pname, String pvalue, boolean isRawValue) {
        // Called for its relabelling side effect; its result is replaced on the next line, which
        // then finds a parameter renamed to pname.
        SCSimpleParam param = findParamByAKA(pname,true);     // handle how legacy names work together
        param = findParamByName(pname);

        if (param == null && "textParam".equalsIgnoreCase(paramType)) {
            // Paths are held absolute in memory; toString turns them back into relative ones.
            pvalue = SimNEC.absolutePath(pvalue);
            SCTextParam textParam = new SCTextParam(this,pvalue,pname,Universe.fileAction,1);
            textParam.sweepParam = new SCFileSweepParam(textParam);
            param = textParam;
            param.setOptional(true);
            {
                addParam(param);
            }
        }
        else
            if (param != null && param.sweepParam instanceof SCFileSweepParam) pvalue = SimNEC.absolutePath(pvalue);
        if (param == null && "numericParam".equalsIgnoreCase(paramType)) {
            // Names are normalised first, so a saved "R1" may be created as "R1_".
            pname = likelyRLCT(pname);
            param = addComputedSweepParam(Complex.ZERO,pname, Universe.numericAction);
            param.setOptional(true);
        }
        if (param != null) {
            // Also applied to parameters just created above, so every found or new parameter ends
            // with the saved text.
            param.restoreText(pvalue);
        }else {
            // With no parameter and no known creation type, the value is taken as a
            // self-describing header that deMuxNew decodes; null comes back when the header is not
            // supported.
            param = deMuxNew(pname,pvalue);
            param = installDemuxed(param);
        }
        return param;
    }

    /**
     * When a parameter with the decoded label already exists, it keeps its identity and only takes
     * over the decoded save text; the newly decoded object is dropped.
     */
    public SCSimpleParam installDemuxed(SCSimpleParam param) {
        if (param == null) return param;
        SCSimpleParam exists = this.findParamByName(param.getLabelText());
        if (exists != null) { exists.restoreText(param.getSaveText()); return exists; }
        this.addParam(param); return param;
    }


    /**
     * Matches a whole token made of one of R, L, C or T followed by digits, with optional
     * surrounding whitespace.
     */
    public static Pattern rlct = Pattern.compile("^\\s*([RLCT])(\\d+)\\s*$");

    /**
     * Appends an underscore only when the token matches and the xlateNAndRuse preference is on;
     * "R12" becomes "R12_", while "R12a" is unchanged because the pattern is anchored at the end.
     */
    public static String likelyRLCTworker(String name) {
        Matcher m = rlct.matcher(name);
        if (!m.lookingAt()) return name;
        if (!GBL.thePreferencesMenu.xlateNAndRuse()) return name;
        return name+"_";
    }

    /**
     * Splits on whitespace, drops the empty piece a leading space produces, and rejoins with
     * single spaces; with the preference on, "  R1   C2" becomes "R1_ C2_".
     */
    public static String likelyRLCT(String name) {
        String[] parts = name.split("\\s+");
        String prefix = "";
        String rslt = "";
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (part.matches("\\s+")) continue;
            if (part.equals("")) continue;
            String tmp = likelyRLCTworker(part);
            rslt = rslt+prefix+tmp;
            prefix = " ";
        }
        return  rslt;
    }



    static S myS = new S();

    /**
     * Reads one <p> element. The name entity also tells newBindParam whether to create a missing
     * text or numeric parameter, and the rest is read in the order toString writes it.
     */
    public SCSimpleParam getProcessNVPair(XMLLike xmlLike, boolean isRawValue) {
        String pname = null, pvalue = null;
        String createParameterType = "";
        if (!xmlLike.takeTagIf("p")) {
            xmlLike.exception("expected <p?");
        }
        if (xmlLike.takeEntityIf("n")) {
            pname = xmlLike.getEscapedTextString();
        } else if (xmlLike.takeEntityIf("textParam")) {
            createParameterType = "textParam";
            pname = xmlLike.getEscapedTextString();
        } else if (xmlLike.takeEntityIf("numericParam")) {
            createParameterType = "numericParam";
            pname = xmlLike.getEscapedTextString();
        }
        // A dMux value is nested header markup and is written unescaped by toString, so it is read
        // raw for deMuxNew to parse.
        if (pname.equals("dMux"))
            pvalue = xmlLike.mustTakeRaw("v");
        else
            pvalue = xmlLike.mustTakeEscaped("v");

        SCSimpleParam param = newBindParam(createParameterType,pname, pvalue,isRawValue);

        String peekName = xmlLike.peekName();
        if ("sweepParam".equalsIgnoreCase(peekName)) {
            // Discarded when there is no sweeper to receive it, so the reader stays aligned on the
            // next entity.
            if (param == null || param.sweepParam == null) xmlLike.discardEntity();
            else {
                xmlLike.takeTagIf(peekName);
                param.sweepParam.fromXMLLike(xmlLike);
            }
        }

        peekName = xmlLike.peekName();
        if ("format".equalsIgnoreCase(peekName) && param != null) param.formatFromXMLLike(xmlLike);

        if (param instanceof SCTextParam) {
            SCTextParam sct = (SCTextParam)param;
            sct.fromXMLLike(xmlLike);
        }

        if (param instanceof SCRuseParam) {
            SCRuseParam sct = (SCRuseParam)param;
            sct.fromXMLLike(xmlLike);
        }


        if (param instanceof SCProgParam) {
            SCProgParam sct = (SCProgParam)param;
            sct.fromXMLLike(xmlLike);
        }

        // Whatever is left before </p> is skipped, so unknown trailing entities do no harm.
        while (xmlLike.continueUntilEnd("p")) {
            xmlLike.discardEntity();
        }

        return param;
    }

    /**
     * Reads <p> elements until the end tag named endWith, skipping removeOptionals markers. The
     * optional flag is passed through as the raw-value flag, and the panel is laid out once at the
     * end; the result is always true.
     */
    public boolean fromXMLLike(XMLLike xmlLike, String endWith, boolean...mayXlate) {
        boolean xlate = mayXlate.length > 0 && mayXlate[0];
        while (xmlLike.continueUntilEnd(endWith))
            if (xmlLike.takeEntityIf("removeOptionals")) continue;
            else getProcessNVPair(xmlLike,xlate);
        normalImage.layOut(false);
        return true;
    }



    public void archiveOptionals(ComponentBase cb) {
        // Iterates over a copy because removeParam changes params. Optional parameters are moved
        // into the component's history.
        ArrayList<SCSimpleParam> scanner = new ArrayList<SCSimpleParam>(params);
        for (SCSimpleParam p : scanner) {
            if (p.getOptional()) {
                cb.parameterHistory.add(p);
                removeParam(p);
            }
        }
    }


    /**
     * fields[0] is skipped. Each other field must be exactly "name:value"; "a:1" binds a to "1",
     * while "a:1:2" is only printed as malformed. The result is always null.
     */
    public SCSimpleParam newBindParams(String[] fields, boolean isRaw) {
        for (int i = 1; i < fields.length; i++) {
            String[] pair = fields[i].split(":");
            if (pair.length != 2) System.out.println("MALFORMED NAME:VALUE PAIR '"+fields[i]+"'");
            else {
                newBindParam("",pair[0],pair[1],isRaw);
            }
        }

        return null;
    }

    /**
     * The sweeper is attached after the parameter is already placed in its panel.
     */
    public SCParam addComputedSweepParam(Complex value, String name, SCParamCallBack call) {
        SCParam param = addParam(value,name,call);
        param.sweepParam = new SCComputedSweepParam(param,name);
        return param;
    }

    /**
     * A detached parameter that is never added to the list; createParamIf uses it only to parse a
     * format entity.
     */
    SCParam createSurrogate() { return new SCParam(this,"<none>","<none>",null);};

    public SCParam addParam(String value, String u, SCParamCallBack cb) {

        SCParam scp = new SCParam(this,value,u,cb);
        addParam(scp);
        return scp;
    }
    /**
     * First removes from the list every entry with the same key, then places the new one by
     * display space. Only the normal panel is relaid out immediately.
     */
    public SCSimpleParam addParam(SCSimpleParam sp) {
        String name = sp.getKey();
        for (SCSimpleParam old:new ArrayList<SCSimpleParam>(params))
            if (old.getKey().equals(name)) params.remove(old);
        {	sp.setHolder(this);
            if (sp.displaySpace == Syntax.defaultDisplaySpace) {
                normalImage.add(sp); normalImage.layOut(false);
            } else if (sp.displaySpace == Syntax.extendedDisplaySpace) {
                extendedImage.add(sp);
            } else S.e("HOW HERE?");
            params.add(sp);
            return sp;
        }
    }


    public SCMultiParam addMultiParam(String value, String name, SCParamCallBack cb) {
        SCMultiParam smp = new SCMultiParam(this,value,name,cb);
        addParam(smp);
        return smp;
    }

    /**
     * Same as addMultiParam, but the sweeper is attached before the parameter is added.
     */
    public SCMultiParam addMultiSweepParam(String value, String name, SCParamCallBack cb) {
        SCMultiParam smp = new SCMultiParam(this,value,name,cb);
        smp.sweepParam = new SCComputedSweepParam(smp,name);
        addParam(smp);
        return smp;
    }



    public SCParam addParam(double d, String u, SCParamCallBack cb) {
        // The double is stored in its engineering-notation text form.
        String value = SCMath.doubleToEng(d);
        return addParam(value,u,cb);
    }
    public SCParam addParam(Complex c, String u, SCParamCallBack cb) {
        String value = c.toString(-1,true,true);
        return addParam(value,u,cb);
    }

    /**
     * Removes from both panels, so the caller need not know which one holds the parameter.
     */
    public void removeParam(SCSimpleParam param) {

        normalImage.remove(param);
        extendedImage.remove(param);
        params.remove(param);
        normalImage.layOut(false);
        GBL.paintThis(normalImage);

    }

    /**
     * Removes every parameter through removeParam, unregisters the extended panel, and returns the
     * removed list in its old order.
     */
    public ArrayList<SCSimpleParam> removeAllParams() {
        ArrayList<SCSimpleParam> old = new ArrayList<SCSimpleParam>(params);
        for (SCSimpleParam p : old) { removeParam(p); }
        Extended.remove(extendedImage);
        return old;
    }

    public SCTextParam addTextParam(String value, String name, SCParamCallBack cb, int subType) {
        SCTextParam scp = new SCTextParam(this,value,name,cb,subType);
        addParam(scp);
        return scp;
    }




    /**
     * Returns null without consuming input unless the next element is <p>. Inside it, n, v and
     * format may come in any order. An existing parameter is updated in place; otherwise a new
     * SCParam is added, and any parsed format dialog is copied onto it.
     */
    public SCSimpleParam createParamIf(XMLLike xmlLike, SCParamCallBack paramCB) {
        String name = xmlLike.peekName();
        if (!"p".equals(name)) return null;
        xmlLike.takeTag();
        String pName = "", pValue = "";
        SCSimpleParam surrogate = null;
        for (; xmlLike.continueUntilEnd("p");) {
            String peekName = xmlLike.peekName();
            if (xmlLike.takeEntityIf("n"))
                pName = xmlLike.getEscapedTextString();
            else if (xmlLike.takeEntityIf("v")) {
                pValue = xmlLike.getEscapedTextString();
            } else if ("format".equalsIgnoreCase(peekName)) {
                surrogate = createSurrogate();
                surrogate.formatFromXMLLike(xmlLike);
            } else {
                xmlLike.discardEntity();
            }
        }
        SCSimpleParam param = findParamByName(pName);
        if (param != null) {
            param.update(pValue,true);
        } else {
            param = addParam(pValue,pName,paramCB);
        }
        if (surrogate != null) {
            param.setFormatDialog(surrogate.getFormatDialog());
        }
        return param;
    }


    static int counter = 0;


    /**
     * Serializes in list order, skipping parameters that dontSaveIf excludes and all derived ones.
     * nameForSaving overrides the label. Optional text and numeric parameters are tagged with
     * their creation type so newBindParam can recreate them on load.
     */
    public String toString() {
        String rval = "";
        for (SCSimpleParam sp : params) {
            if (sp.dontSaveIf(sp)) continue;
            if (sp.getIsDerived()) continue;
            String name = sp.getLabelText();
            if (sp.nameForSaving != null)
                name = sp.nameForSaving;
            name = XMLLike.encapsEscaped("n",name);



            if (sp.getOptional()) {
                if (sp instanceof SCTextParam)
                    name = XMLLike.encapsEscaped("textParam", sp.getLabelText());
                else if (sp instanceof SCMultiParam){
                    // saved as dMux below
                }
                else if (sp instanceof SCParam ) {
                    name = XMLLike.encapsEscaped("numericParam", sp.getLabelText());
                }
            }

            String v = sp.getSaveText();
            if (sp.sweepParam instanceof SCFileSweepParam)
                v = SimNEC.relativePath(v);
            // A pending restore value wins over the live save text.
            if (sp.hasRestoreValue()) v = sp.getRestoreValue();

            String val;
            // Types that willDeMux selects are written as <n>dMux</n> with their header markup
            // unescaped; on reading, that markup is taken raw and decoded by deMuxNew.
            if (willDeMux(sp)) {
                name = XMLLike.encapsulate("n","dMux");
                val = XMLLike.encapsulate("v",v);
            }
            else {
                val = XMLLike.encapsulate("v",XMLLike.escape(v));
            }


            String  swpr = "";
            if (sp.sweepParam != null) swpr = ""+sp.sweepParam;

            String fmt = "";
            if (sp.formatDialog != null) fmt = sp.formatDialog.toXMLLike("format");

            String supplemental = "";
            if (sp instanceof SCTextParam) {
                SCTextParam textParam = (SCTextParam) sp;
                supplemental = textParam.toXMLLike();
            }
            if (sp instanceof SCRuseParam) {
                supplemental = supplemental+((SCRuseParam)sp).toXMLLike();
            }
            if (sp instanceof SCProgParam) {
                supplemental = supplemental+((SCProgParam)sp).toXMLLike();
            }
            rval = rval+XMLLike.encapsulate("p",name+val+swpr+fmt+supplemental);
        }
        return rval;
    }

    /**
     * Callback for parameters created with this list as their handler: it refreshes the chart and
     * returns null.
     */
    public Object cb(SCSimpleParam param) {
        GBL.updateChart("SCParamList called back");
        return null;
    }

    public void setGrid(int w, int h) { setGrid(new Dimension(w,h)); }
    /**
     * Only the normal panel's grid is changed.
     */
    public void setGrid(Dimension g) { normalImage.layoutGrid = g; }



    public String getParamValue(String string) {
        SCSimpleParam param = findParamByName(string);
        if (param != null) return param.getSaveText();
        return null;
    }

    /**
     * Returns true even when no parameter matches and nothing is updated.
     */
    public boolean setParamValue(String string, String val) {
        SCSimpleParam param = findParamByName(string);
        if (param != null) param.update(val,true);
        return true;
    }


    /**
     * Collects the visible parameters whose sweeper reports it can be listed, in list order.
     */
    public ParamList findSweepParams(ComponentBase comp) {
        ParamList rval = new ParamList();
        for (SCSimpleParam sp:params) {
            if (sp.isVisible() && sp.sweepParam != null && sp.sweepParam.canBeListed()) rval.add(sp);
        }

        return rval;
    }

    /**
     * A hidden, report-only, derived parameter starting at 0; being derived, it is never saved by
     * toString.
     */
    public SCParam addGhost(String name) {
        SCParam rval = addParam(0.,name,null);
        rval.setIsDerived(true);
        rval.setJustReport(true);
        rval.setVisible(false);
        return rval;
    }


    /**
     * A missing parameter reads as 0.
     */
    public double getParamValueAsDouble(String string) {
        String val = getParamValue(string);
        if (val == null) return 0.;
        return SCMath.unsafeEngToDouble(val);
    }


    public void featuresChanged() {
        for (SCSimpleParam sp : params) {
            sp.featuresChanged();
        }
    }



    /**
     * Averages 0.65 with each parameter ratio above 0.1; ratios 0.5 and 0.05 give (0.65+0.5)/2 =
     * 0.575, and an empty list gives 0.65.
     */
    public double getRatio() {
        int num = 1;
        double sum = .65;
        for (SCSimpleParam p : params) {
            if (p.getRatio() > .1) { num++; sum += p.getRatio(); }
        }
        return sum/num;
    }

    /**
     * Notifies each parameter and takes it out of both panels before clearing the list.
     */
    public void whenDeleted() {
        for (SCSimpleParam sp : params) { sp.whenDeleted(); normalImage.remove(sp); extendedImage.remove(sp); }
        params.clear();
    }



    /**
     * Prefixes each title with baseName and a dot; baseName "amp" and label "gain" give
     * "amp.gain", the form that findParamBySuffix strips.
     */
    public void setSweeperLabel(String baseName) {
        for (SCSimpleParam param: params) {
            if (param instanceof SCRuseParam) {
                String name = baseName+"."+param.getLabelText();
                ((SCRuseParam)param).setTitle(name);
            }
            if (param.sweepParam instanceof SCComputedSweepParam) {
                String name=baseName+"."+param.getLabelText();
                ((SCComputedSweepParam)param.sweepParam).setSweepButtonName(name);
            }
        }
    }


    SmithLabel extendedLabel = null;

    /**
     * Takes ownership of the given parameters and lets each panel keep those of its own display
     * space. The extended panel is labelled with the holding component's sweeper label, and the
     * sweeper menu is rebuilt afterwards.
     */
    public void setNewParameterList(ArrayList<SCSimpleParam> toDisplay) {
        for (SCSimpleParam p : toDisplay ) { p.setHolder(this); }


        ComponentBase cb = findHoldingCB();
        if (cb != null) {
            String nm = cb.getSweeperLabel();
            extendedLabel = new SmithLabel(nm, 2);
            extendedImage.label = extendedLabel;
        } else extendedImage.label = null;

        normalImage.setNewParameterList(toDisplay,Syntax.defaultDisplaySpace);
        extendedImage.setNewParameterList(toDisplay,Syntax.extendedDisplaySpace);
        params = new ParamList(toDisplay);

        if (GBL.theSweeperMenu != null) GBL.theSweeperMenu.doRebuild();

        // The extended panel is registered only when it actually holds something.
        if (extendedImage.isUsed())
            Extended.ensure(extendedImage);

    }

    public Complex findParamValueByName(String n) {
        SCSimpleParam p = findParamByName(n);
        // A missing parameter fails the instanceof test, so the result is NaN.
        if (p instanceof SCSimpleParam) return p.asComplex();
        else return Complex.NaN;
    }



    /**
     * These types carry their own header markup and are saved through dMux; a multi-parameter does
     * so only when optional.
     */
    public boolean willDeMux(SCSimpleParam p) {
        if (p instanceof SCSelectParam) return true;
        if (p instanceof SCStringParam) return true;
        if (p instanceof SCButtonParam) return true;
        if (p instanceof SCFileNameParam) return true;
        if (p instanceof SCMultiParam && p.getOptional()) return true;
        return false;
    }



    /**
     * Chooses the parameter type from the first tag of the value. Every decoded parameter is made
     * optional, an unknown tag adds a warning and yields null, and a value with no tag returns
     * null silently.
     */
    public SCSimpleParam deMuxNew(String name, String value) {
        SCSimpleParam rval = null;
        XMLLike xmlLike = new XMLLike(value);
        String tag = xmlLike.peekName();
        if (tag == null) return null;


        if (tag.equals("SelectHeader"))
            rval = SCSelectParam.create(this, xmlLike);
        else if (tag.equals("StringHeader"))
            rval = SCStringParam.create(this, xmlLike);
        else if (tag.equals("ButtonHeader"))
            rval = SCButtonParam.create(this, xmlLike);
        else if (tag.equalsIgnoreCase("FileNameHeader")) {
            rval = SCFileNameParam.create(this, xmlLike);
        }
        else if (tag.equalsIgnoreCase(SCMultiParam.MULTIPARAMHEADER)) {
            rval = SCMultiParam.create(this, xmlLike);
        }

        if (rval != null) rval.setOptional(true);
        else {

            WarningFrame.addWarn("Loader doesn't support new paramtype","\n    "+name+" for type "+value);
        }

        return rval;
    }




    public void layOut() {
        normalImage.layOut(true);
    }


    /**
     * ptr is the next slot to fill. A listed parameter already at ptr is made visible and its
     * report-only flag is synced; otherwise it is moved to ptr. Unknown names use no slot, and
     * everything past the final ptr is hidden. For [a,b,c] with order ["b","?a"], b moves first, a
     * becomes report-only, and c is hidden. Each name must be non-empty, since its first character
     * is read.
     */
    public boolean ensureOrder(String[] order) {
        boolean changed = false;
        int ptr = 0;
        for (String orderName:order) {       // a leading '?' marks a report-only parameter
            boolean justReport = orderName.charAt(0) == '?';
            if (justReport) orderName = orderName.substring(1);

            SCSimpleParam p = findParamByAKA(orderName,false);   // don't rename the label
            if (p == null) continue;
            int isAt = params.indexOf(p);
            if (isAt == ptr) {
                changed |= !p.isVisible();
                p.setVisible(true);
                ptr++;
                if (p.getJustReport() != justReport) {
                    changed = true;
                    p.setJustReport(justReport);
                }
                continue;
            }
            changed = true;
            params.remove(p);
            params.add(ptr,p);
            if (p.getJustReport() != justReport) p.setJustReport(justReport);
            p.setVisible(true);
            ptr++;

        }
        for (; ptr < params.size();ptr++) {
            if (params.get(ptr).isVisible()) { changed = true; params.get(ptr).setVisible(false); }
        }
        // Relays out only when something changed.
        if (changed) normalImage.layOut(false);
        return changed;
    }


    /**
     * Text after the last dot; a name whose only dot is at the start, such as ".gain", is kept
     * whole.
     */
    private String suffixOf(String n) {
        int index = n.lastIndexOf(".");
        if (index > 0) n = n.substring(index+1);
        return n;
    }

    /**
     * Compares suffixes exactly, with legacy names as a case-insensitive fallback; the first hit
     * in list order wins.
     */
    public SCSimpleParam findParamBySuffix(String suffix) {
        for (SCSimpleParam s:params) {
            String tmp = s.getLabelText();
            tmp = suffixOf(tmp);
            if (tmp.equals(suffix)) return s;
            if (usingLegacyName(suffix,s)) return s;
        }
        return null;
    }


    public Complex findParamValueBySuffix(String n) {
        SCSimpleParam sp = findParamBySuffix(n);
        // NaN when nothing matches, and NaN as the fallback passed for a parameter that has no
        // complex value.
        if (sp != null) return sp.ascomplex(Complex.NaN);
        return Complex.NaN;
    }

}
