/*
 * Reads a JSON capture file of frequency, resistance and reactance points into an Impedances
 * object named after the file. Gson fills Capture and Measurement by matching JSON names to their
 * field names, and each point is added in file order.
 */
package dorvaLin;

import jalnobex.FileStuff;
import jalnobex.GBL;
import jalnobex.Impedances;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;

import utilities.FileUtilities;

public class RigExpertToImpedances {

class Measurement {
    double fq;
    double r;
    double x;
}

class Capture {
    int DotsNumber;
    Measurement[] Measurements;
}

public static Impedances rigExpertToImpedances(FileStuff.Errors errors, String fileName) {
    Impedances rval = new Impedances(fileName);
    
    try {
        File file = new File(fileName);
        String json = FileUtilities.readEntireFileToString(errors, file);
          
        GsonBuilder builder = new GsonBuilder();
        builder.setPrettyPrinting();
        Gson gson = builder.create();
        Capture capture = gson.fromJson(json, Capture.class);
        for(Measurement measurement : capture.Measurements) 
            rval.addItem(measurement.fq, measurement.r, measurement.x);
        return rval;
    } catch (RuntimeException re) {
        if(errors == FileStuff.Errors.REPORT) {
            String msg = re.getMessage();
            GBL.doDialog(msg);
        }
        return null;
    }
}
}
