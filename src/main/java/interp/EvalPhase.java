/*
 * Declares a fixed set of named evaluation-phase constants; the enum has no fields, methods or
 * constructor arguments.
 */
package interp;

public enum EvalPhase {
_silentEval_,
 _harmonic_,
inSweepExpr, tunePhase, startOfSweep, inSweep, endOfSweep, finalValue, markerEval
,startOfEval, _scaleToGeneratorVoltage_
,_evalToPropLeft_
,_evalToScaleToLoadVoltages_
,_evalForTracePath_
,endOfEval, _evalForPlot_, _tracePath_, _dragTuning_, _forABCD_, _forEpilog_, epilog, prolog, inCircuit, creation }
