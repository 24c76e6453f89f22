/*
 * Decodes a FIT file and writes its messages as CSV. convertToCsv builds a new CSV writer and
 * message filter, kept in fields, and addListeners links them so the shared decoder feeds the
 * filter and the filter feeds the writer. The two name sets choose which definitions and data
 * messages pass.
 */
package app.fit.export;

import android.util.Log;

import com.garmin.fit.Decode;
import com.garmin.fit.MesgDefinitionListener;
import com.garmin.fit.MesgListener;
import com.garmin.fit.csv.MesgCSVWriter;
import com.garmin.fit.csv.MesgFilter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashSet;

public class FitToCsvConverter {

    public MesgFilter messageFilter;
    public MesgCSVWriter csvWriter;
    public final HashSet<String> mesgDefinitionsToOutput = new HashSet<>();
    public final HashSet<String> dataMessagesToOutput = new HashSet<>();
    public final Decode decoder = new Decode();
    private boolean decoderListenersAdded;
    
    public FitToCsvConverter() {
    }
    
    public void convertToCsv(File fitFile, File csvFile) {
        FileInputStream in = null;
        try {
            // The CSV is collected in memory, so the target file is written only after decoding
            // and closing the writer succeed.
            ByteArrayOutputStream csvBytes = new ByteArrayOutputStream();
            csvWriter = new MesgCSVWriter(csvBytes);
            csvWriter.enableBytesAsHex(false);
            in = new FileInputStream(fitFile);
            messageFilter = new MesgFilter();
            messageFilter.setMesgDefinitionsToOutput(mesgDefinitionsToOutput);
            messageFilter.setDataMessagesToOutput(dataMessagesToOutput);
            addListeners();
            //Process the FIT file
            while(decoder.bytesAvailable(in))
                decoder.read(in);

            csvWriter.close();
            try (FileOutputStream out = new FileOutputStream(csvFile)) {
                csvBytes.writeTo(out);
            }

            // An empty result still leaves the CSV file written; only a warning is logged.
            if(csvWriter.csvHasData() == false)
                Log.w("goebl-Fit2Csv", "Warning: No CSV has been written as this file does not contain FIT message data");            
            
            csvWriter.getNumUnknownFields();
            csvWriter.getNumUnknownMesgs();
            
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }        
    }
    
    public final void addListeners() {
        messageFilter.addListener( (MesgDefinitionListener) csvWriter);
        messageFilter.addListener( (MesgListener) csvWriter);
        if (!decoderListenersAdded) {
            // The lambdas read the messageFilter field when called, so registering them once still
            // routes each later conversion to its new filter.
            decoder.addListener( (MesgDefinitionListener) mesgDefinition -> messageFilter.onMesgDefinition(mesgDefinition));
            decoder.addListener( (MesgListener) mesg -> messageFilter.onMesg(mesg));
            decoderListenersAdded = true;
        }
    }        

}
