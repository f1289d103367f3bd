/*
 * Holds a definition for a parameter, given either as equation text compiled into a class or as
 * ready code with its environment. valueOf evaluates it and keeps the last result. A running flag
 * makes a recursive re-entry return that last result instead of looping. The shared evalStack
 * records which definitions are being evaluated. evaluating() then attaches each of their change
 * listeners to the parameter being read, so a later change there makes each definition re-read its
 * parameter.
 */
package params;

import jalnobex.CircuitMenu;
import jalnobex.Complex;
import jalnobex.PreferencesMenu;

import components.ComponentBase;

import interp.ClassStruct;
import interp.Compilable;
import interp.Crack;
import interp.Environment;
import interp.InputStream;
import interp.SetGet;
import interp.Syntax;

import java.lang.ref.WeakReference;

import javax.swing.event.ChangeEvent;

import lists.RestartChangeListener;
import lists.SafeChangeListener;
import lists.Stack;

import utilities.S;

public class SCDefinedParam implements Compilable
{
/**
 * Weak reference to the defined parameter; it is empty after abandon or once the parameter is
 * collected.
 */
WeakReference<SCSimpleParam> definitionFor=new WeakReference<SCSimpleParam>(null);
/**
 * Shared by every definition, and pushed and popped in valueOf under its own lock.
 */
static Stack<SCDefinedParam> evalStack=new Stack<SCDefinedParam>();
String    equation;
String    name;
SetGet    code; 
Environment env;

public SCDefinedParam(SCSimpleParam above,String e)
{
   definitionFor = new WeakReference<SCSimpleParam>(above);
   name=above.getPath();
   setEquation(e);
}

public SCDefinedParam(SCSimpleParam above,Environment e,SetGet c)
 {
   definitionFor = new WeakReference<SCSimpleParam>(above);
   name= above.getPath();
   setEquation("");
   env=e;
   code=c;
}


static S myS=new S();
// This assumes that we register to be notified about eventual changes FROM THE DEFINITION.
public static void evaluating(SCSimpleParam what)
  {
	if (RestartChangeListener.observing && !PreferencesMenu.staleDataIgnoreP())
	  {
		RestartChangeListener.Observation obs=new RestartChangeListener.Observation();
		ComponentBase me =what.findHoldingCB();
		ComponentBase him=CircuitMenu.getElement(obs.componentIndex);
		// An observer is added only when the observed component differs from the one holding this
		// parameter.
		if (me != him ) what.observers.add();
	  }
	// Each definition currently evaluating starts listening to this parameter.
	for (SCDefinedParam scn:evalStack)
	   { 
		 what.addDefinitionListener(scn.safeChangeListener);
	   }
  }

public void setEquation(String s)
{
   equation=s;
}

static String[] keywords = {};
static long whatsOK = 65536L; /* To limit to just acceptable fragments. */ 
	
public String makeClassName()
	{
	SCSimpleParam tmp=definitionFor.get();
	// The parameter is gone, so a fixed name is returned as it stands.
	if (tmp==null) return "abandonded_definition";
	return "_definitionFor_"+tmp.getLabelText();
	}
ClassStruct classStruct=null; /* Non-null values here mean that the class should be executable! */
@Override
public ClassStruct buildSymbolTable(Environment e)
{	  classStruct=null;
	  // The class is pushed under this name before the equation is parsed.
	  e.pushClass(makeClassName());
      classStruct=doSyntax(e);
      return classStruct;
}
@Override
public ClassStruct initializeClass(Environment e)
{
    // initialize's result replaces the stored class.
    if (classStruct!=null) classStruct=classStruct.initialize();
    return classStruct;
  }


@Override
public String toString()
   {
	   SCSimpleParam tmp=definitionFor.get();
	   if (tmp==null) return "<abandoned>"+name;
	   else           return name;	   
   }

boolean running=false; // to prevent reciprocal loops.
Object previousValue ;  // the previous value.
SafeChangeListener safeChangeListener=new SafeChangeListener((event)->{processChangeEvent(event); });
/**
 * Re-reads the defined parameter if it still exists; otherwise the event is ignored.
 */
void processChangeEvent(ChangeEvent e)
   {
	SCSimpleParam tmp=definitionFor.get();
	if (tmp!=null)
	   {
	    tmp.asComplex();
	   }
    }
public Object valueOf()
   { Object newValue=previousValue;
     synchronized (evalStack)
     {
        boolean wasRunning=running;
        evalStack.push(this);
        try
      {
         if (!running)
           { running=true;
             if (code != null )        { newValue=code.get(env);                  }

         else if (classStruct!=null) { if (classStruct.state!=4) classStruct.initialize();
                                       else newValue=classStruct.executeFinals();}
         else                          newValue=null;
           }
      }
      catch (Exception e) { return Complex.NaN; }
      finally { evalStack.pop(); running=wasRunning;	  }
      }
   previousValue=newValue;
   return previousValue;
   }


public ClassStruct doSyntax(Environment e)
{
   Syntax syntax=new Syntax(e);
   // Parse errors are reported and give null, as does any other result that is not a class.
   Object rslt=syntax.buildSymbolTable(whatsOK,e,keywords,makeClassName(),getInputStream());
   if (rslt instanceof Crack) { ((Crack)rslt).reportErrors(); return null; }
   if (rslt instanceof ClassStruct)return (ClassStruct)rslt;
   else return null;
}
void displayError(String msg)
   {  S.e("BAD:",msg);
   }

InputStream getInputStream()
{
   // Errors during reading are passed to displayError.
   InputStream inputStream=new InputStream(makeClassName(),equation,(t,m)->{displayError(m);});
   return inputStream;
}

public void abandon()
   {
    // Drops the link to the parameter; toString then marks the definition as abandoned.
    definitionFor=new WeakReference<SCSimpleParam>(null);
   }

public void setEnvAndCode(Environment e,SetGet c)
	{
	env=e;
	code=c;
	}
}
