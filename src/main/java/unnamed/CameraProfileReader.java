package unnamed;

import talbeVik.TalbeVik;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.Scanner;

import javax.swing.JComboBox;

/**
 * Reads the camera profile file. It is a whitespace-separated list of 27-token records: camera
 * name, lens name, five camera matrix values and twenty lens distortion values.
 */
public class CameraProfileReader {
    
    // post processing for loading the camera and lens combo choices into the JComboBoxes
    public static void updateModelChoices()
    {
        // load camera profile set from camera profile library, if they exist
        File catalogFile = new File(CameraProfileStore.profilePath);
        String[] profiles;
        // The file is read in two passes. The first counts complete records to size the array, and
        // the second fills it.
        if (catalogFile.exists()) {
            // get the number of lines (profile records) of the profile library file
            int lineCount = 0;
            try {
                Scanner profileScanner = new Scanner(new BufferedReader(new FileReader(catalogFile)));
                int i = 0; // the current number of tokens (record field) parsed
                int j = 0; // the current line (profile record) scanned
                while (profileScanner.hasNext()) {
                    profileScanner.next(); // consume an additional token (camera profile parameter)
                    // i reaches 26 on the 27th token of a record, so a trailing incomplete record
                    // is never counted.
                    if (i == 26) { // then a record (line) has been scanned
                        i = 0; // reset the token counter for the next record
                        lineCount = j+1; // increment the line counter
                        j++;
                        continue; // go to the next iteration
                    }
                    i++; // token is scanned, increment the token counter
                }
                profileScanner.close(); // close the profileScanner
            } catch (FileNotFoundException e) { e.printStackTrace(); } // should not happen
            
            // read the lines from the file
            String[] records = new String[lineCount];
            try {
                Scanner profileScanner = new Scanner(new BufferedReader(new FileReader(catalogFile)));
                int i = 0;
                int j = 0;
                int k = 0;
                String record = "";
                // The two names are kept as text and every other token goes through
                // Double.valueOf. A non-numeric value there throws NumberFormatException, and
                // numbers come back in Java's double format.
                while (profileScanner.hasNext()) {
                    // parsing to get all tokens (record fields) from the complete record (line)
                    if (j == 0)
                        record = record+String.valueOf(profileScanner.next());
                    else if (j > 0 && j < 2)
                        record = record+" "+String.valueOf(profileScanner.next());
                    else
                        record = record+" "+Double.valueOf(profileScanner.next());
                    
                    // finally, a complete record is found, write it into the records field
                    if (j == 26) {
                        // Only complete 27-token records are stored, and the tokens of a trailing
                        // partial record are dropped.
                        records[k] = record;
                        record = "";
                        i = k+1;
                        k++;
                        j = 0;
                        continue; // go to the next iteration
                    }
                    j++;
                }
                profileScanner.close();
            } catch (FileNotFoundException e) { e.printStackTrace(); } // should not happen
            catalogFile = null;
            
            // split the lines set to get the camera/lens combo profile name (tokens 0 and 1) and make the combo list items
            profiles = new String[1+records.length];
            // Index 0 is always the default entry, so combo index k matches records[k-1].
            profiles[0] = "no distortion model";
            for (int i = 0; i < records.length; i++) {
                String[] tmp = records[i].split(" ");
                // saveProfile strips all whitespace from the names, so tokens 0 and 1 are the full
                // camera and lens names.
                profiles[i+1] = String.valueOf(tmp[0])+" "+String.valueOf(tmp[1]);
                tmp = null;
            }
            records = null;
        }
        // or only the default item, if profile library does not exist
        else {
            catalogFile = null;
            profiles = new String[1];
            profiles[0] = "no distortion model";
            catalogFile = null;
        }
        
        // make the profile library lists
        if (TalbeVik.distortionModelComboBox == null && TalbeVik.cameraProfileComboBox == null) {
            // but first make two new item selection lists
            TalbeVik.distortionModelComboBox = new JComboBox(profiles);
            // On the first call both boxes are built from the same profile list. Later calls
            // refill them in place.
            TalbeVik.distortionModelComboBox.setFont(TalbeVik.defaultFont);
            TalbeVik.distortionModelComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"800\" bgcolor=\"#404040\"><font color=\"ccffff\">Choose the optical distortion model, use dynamic distortion correction (DDC) if you haven't saved the distortion profile of this camera and lens/telescope yet.</font></td></tr></table></html>");
            TalbeVik.distortionModelComboBox.setSelectedIndex(0); // in any case the first item is the default one
            TalbeVik.cameraProfileComboBox = new JComboBox(profiles);
            TalbeVik.cameraProfileComboBox.setFont(TalbeVik.defaultFont);
            TalbeVik.cameraProfileComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"800\" bgcolor=\"#404040\"><font color=\"ccffff\">Choose a camera profile for undistortion correction</font></td></tr></table></html>");
            TalbeVik.cameraProfileComboBox.setSelectedIndex(0); // in any case the first item is the default one            
        }
        else {
            // The previous selection index is kept if it still exists after the refill, otherwise
            // the default entry is selected. An index of -1 (nothing selected) also passes the
            // check.
            int i = TalbeVik.distortionModelComboBox.getSelectedIndex();
            TalbeVik.distortionModelComboBox.removeAllItems();
            for (int j = 0; j < profiles.length; j++) {
                TalbeVik.distortionModelComboBox.addItem(profiles[j]);
            }
            if (i < profiles.length)
                TalbeVik.distortionModelComboBox.setSelectedIndex(i);
            else
                TalbeVik.distortionModelComboBox.setSelectedIndex(0);
            
            int k = TalbeVik.cameraProfileComboBox.getSelectedIndex();
            TalbeVik.cameraProfileComboBox.removeAllItems();
            for (int l = 0; l < profiles.length; l++) {
                TalbeVik.cameraProfileComboBox.addItem(profiles[l]);
            }
            if (k < profiles.length)
                TalbeVik.cameraProfileComboBox.setSelectedIndex(k);
            else
                TalbeVik.cameraProfileComboBox.setSelectedIndex(0);
        }
        profiles = null;
    }
    
    // loads the camera profile parameters from the catalog file if available matched against the name
    public static Object[] loadProfile(String theProfile)
    {
        // Returns the camera matrix as double[3][3] and the lens parameters as double[20] for the
        // first record whose names match theProfile. Both arrays stay zero if no record matches,
        // and null is returned when the profile file does not exist.
        File catalogFile = new File(CameraProfileStore.profilePath);
        if (catalogFile.exists()) {
            // get the number of lines (profile records) of the profile library file
            int lineCount = 0;
            try {
                Scanner profileScanner = new Scanner(new BufferedReader(new FileReader(catalogFile)));
                int i = 0; // the current number of tokens (record field) parsed
                int j = 0; // the current line (profile record) scanned
                while (profileScanner.hasNext()) {
                    profileScanner.next(); // consume an additional token (camera profile parameter)
                    if (i == 26) { // then a record (line) has been scanned
                        i = 0; // reset the token counter for the next record
                        lineCount = j+1; // increment the line counter
                        j++;
                        continue; // go to the next iteration
                    }
                    i++; // token is scanned, increment the token counter
                }
                profileScanner.close(); // close the profileScanner
            } catch (FileNotFoundException e) { e.printStackTrace(); } // should not happen
            
            // read the lines from the file
            String[] records = new String[lineCount];
            try {
                Scanner profileScanner = new Scanner(new BufferedReader(new FileReader(catalogFile)));
                int i = 0;
                int j = 0;
                int k = 0;
                String record = "";
                while (profileScanner.hasNext()) {
                    // parsing to get all tokens (record fields) from the complete record (line)
                    if (j == 0)
                        record = record+String.valueOf(profileScanner.next());
                    else if (j > 0 && j < 2)
                        record = record+" "+String.valueOf(profileScanner.next());
                    else
                        record = record+" "+Double.valueOf(profileScanner.next());
                    
                    // finally, a complete record is found, write it into the records field
                    if (j == 26) {
                        records[k] = record;
                        record = "";
                        i = k+1;
                        k++;
                        j = 0;
                        continue; // go to the next iteration
                    }
                    j++;
                }
                profileScanner.close();
            } catch (FileNotFoundException e) { e.printStackTrace(); } // should not happen
            catalogFile = null;
            
            // split the records set and find the required profile, matched by theProfile as concatenated camera/lens name
            double[][] cameraDistortion = new double[3][3];
            double[] lensDistortion = new double[20];
            String tmp1 = null;
            String tmp2 = null;
            Object[] reference = new Object[2];
            for (int i = 0; i < records.length; i++) {
                String[] recordTokens = records[i].split(" ");
                // theProfile must hold the camera and lens names separated by a space, as in the
                // combo items. A single token throws ArrayIndexOutOfBoundsException.
                String[] profileNames = theProfile.split(" ");
                if (!recordTokens[0].equals(profileNames[0]) || !recordTokens[1].equals(profileNames[1])) {
                    recordTokens = null;
                    profileNames = null;
                    continue;
                }
                
                // load camera distortion parameters
                cameraDistortion[0][0] = Double.valueOf(recordTokens[2]);
                cameraDistortion[1][1] = Double.valueOf(recordTokens[3]);
                cameraDistortion[2][2] = 1.0;
                cameraDistortion[0][1] = Double.valueOf(recordTokens[4]);
                cameraDistortion[0][2] = Double.valueOf(recordTokens[5]);
                cameraDistortion[1][2] = Double.valueOf(recordTokens[6]);
                // load lens distortion parameters
                int j = 2+5;
                for (int k = 0; k < lensDistortion.length; k++) {
                    lensDistortion[k] = Double.valueOf(recordTokens[k+j]);
                }
                
                // can escape with parameter values loaded
                tmp1 = cameraDistortion[0][0]+" "+cameraDistortion[1][1]+" "+cameraDistortion[0][1]+" "+cameraDistortion[0][2]+" "+cameraDistortion[1][2];
                for (j = 0; j < lensDistortion.length; j++) {
                    tmp1 = tmp1+" "+String.valueOf(lensDistortion[j]);
                }
                // The first matching record wins, and later duplicates are never read.
                break;
            }
            records = null;
            tmp1 = null;
            tmp2 = null;
            
            // return the arrays with the loaded profile parameters (all zero if no profile matched)
            reference[0] = cameraDistortion;
            reference[1] = lensDistortion;
            cameraDistortion = null;
            lensDistortion = null;
            return reference;
        }
        catalogFile = null;
        
        // no profile available, return a null reference
        return null;
    }
}
