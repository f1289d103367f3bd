/*
 * Console print helpers that print each argument followed by a space, then an ending; p ends the
 * line on stdout, e on stderr, and dangle adds no line break.
 */
package utilities;

import java.io.PrintStream;

public class S {
	public static void pWorker(PrintStream out,Object[] args,String end){
		for (Object arg:args){
			out.print(arg);
			out.print(" ");
		}
		out.print(end);
	}
	public static void p(Object... args){
		pWorker(System.out,args,"\n");
	}
	public static void dangle(Object... args){
		pWorker(System.out,args,"");
		System.out.flush();
	}
	/**
	 * Prints a line holding one space.
	 */
	public static void p(){
		p("");
	}
	public static void e(Object... args){
		pWorker(System.err,args,"\n");
		System.err.flush();
	}
	public static void e(){
		e("");
	}

	public void puts(String s) {
        System.out.print(s);
        System.out.flush();
    }


}
