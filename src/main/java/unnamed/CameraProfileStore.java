package unnamed;

import talbeVik.TalbeVik;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Scanner;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Writes camera/lens profiles as 27-token records, the format CameraProfileReader parses.
 */
public class CameraProfileStore {
    
    // path to the persistent profile file
    protected static final String profilePath = System.getProperty("user.home") + System.getProperty("file.separator") +
            "APP-cameraProfiles.txt";
    
    // method creating a camera/lens profile to be appended to a raw file with the previous or new profiles, depending on availability
    public static void saveProfile(double[][] camMat, double[] distParams)
    {
        // pop up dialog window to enter the camera and lens name of this profile
        JTextField camField = new JTextField(10);
        JTextField lensField = new JTextField(10);
        JPanel panel = new JPanel();
        JLabel label = new JLabel("Please provide the details of this camera profile");
        panel.add(label);
        label = new JLabel("camera:");
        panel.add(label);
        panel.add(camField);
        label = new JLabel("lens:");
        panel.add(label);
        panel.add(lensField);
        label = null;
        // Nothing is written unless the dialog is confirmed with OK.
        if (JOptionPane.showConfirmDialog(TalbeVik.mainFrame, 
                panel, 
                "Create camera profile",
                JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
            // Whitespace is removed because the file is split on whitespace and each name must
            // stay one token. An empty name gets a placeholder.
            String theCamera = camField.getText().replaceAll("\\s", "");
            if (theCamera.equals(""))
                theCamera = "camera?";
            String theLens = lensField.getText().replaceAll("\\s", "");
            if (theLens.equals(""))
                theLens = "lens?";
            // Matrix values go out in the order the reader expects: [0][0], [1][1], [0][1],
            // [0][2], [1][2]. distParams needs 20 entries so the record has the 27 tokens every
            // reader counts.
            String theCam = camMat[0][0]+" "+camMat[1][1]+" "+camMat[0][1]+" "+camMat[0][2]+" "+camMat[1][2];
            String theDist = null;
            for (int i = 0; i < distParams.length; i++) {
                if (i == 0)
                    theDist = ""+distParams[i];
                else
                    theDist = theDist+" "+distParams[i];
            }
            String theProfile = theCamera+" "+theLens+" "+theCam+" "+theDist;
            theCam = null;
            theDist = null;
            
            File profileFile = new File(profilePath);
            // With an existing file, three passes count the records, look for one with the same
            // camera and lens, and read them all, before the file is rewritten.
            if (profileFile.exists()) {
                // get the number of line this file has
                int lineCount = 0;
                try {
                    Scanner profileScanner = new Scanner(new BufferedReader(new FileReader(profileFile)));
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
                
                // check if the provided camera/lens name pair already exists
                int foundProf = 0;
                // recID is only used when foundProf is set, and MAX_VALUE never equals a record
                // index.
                int recID = Integer.MAX_VALUE;
                try {
                    Scanner profileScanner = new Scanner(new BufferedReader(new FileReader(profileFile)));
                    int i = 0;
                    int j = 0;
                    String recordCamera = null;
                    String recordLens = null;
                    while (profileScanner.hasNext()) {
                        // Names are compared when the third token of a record is read, with i as
                        // that record's index. The first match ends the scan.
                        String token = String.valueOf(profileScanner.next());
                        if (j == 0)
                            recordCamera = token;
                        else if (j == 1)
                            recordLens = token;
                        else if (j == 2)
                            if (recordCamera.equals(theCamera) && recordLens.equals(theLens)) {
                                foundProf = 1;
                                recID = i;
                                break;
                            }
                        
                        // a complete record is scanned, go to the next one
                        if (j == 26) {
                            i++;
                            j = 0;
                            continue; // go to the next iteration
                        }
                        j++;
                    }
                    recordCamera = null;
                    recordLens = null;
                    profileScanner.close();
                } catch (FileNotFoundException e) { e.printStackTrace(); } // should not happen
                
                // read the existing records (by line) while parsing
                int j = 0;
                int k = 0;
                String[] records = new String[lineCount];
                try {
                    Scanner profileScanner = new Scanner(new BufferedReader(new FileReader(profileFile)));
                    theCam = "";
                    // Records are rebuilt with single spaces and their numbers reformatted by
                    // Double.valueOf, so unchanged records can differ in text after the rewrite.
                    while (profileScanner.hasNext()) {
                        // parsing to get all tokens (record fields) from the complete record (line)
                        if (j == 0)
                            theCam = theCam+String.valueOf(profileScanner.next());
                        else if (j > 0 && j < 2)
                            theCam = theCam+" "+String.valueOf(profileScanner.next());
                        else
                            theCam = theCam+" "+Double.valueOf(profileScanner.next());

                        // finally, a complete record is found, write it into the records field
                        if (j == 26) {
                            records[k] = theCam;
                            theCam = "";
                            k++;
                            j = 0;
                            continue; // go to the next iteration
                        }
                        j++;
                    }
                    theCam = null;
                    profileScanner.close();
                } catch (FileNotFoundException e) { e.printStackTrace(); } // should not happen
                
                String[] outstrings;
                // A matching record is replaced at its own position, otherwise the new profile is
                // appended as the last record.
                if (foundProf != 0) {
                    outstrings = new String[records.length];
                    for (int i = 0; i < records.length; i++) {
                        if (i == recID)
                            outstrings[i] = theProfile;
                        else
                            outstrings[i] = records[i];
                    }
                }
                else {
                    outstrings = new String[records.length+1];
                    for (int i = 0; i < outstrings.length; i++) {
                        if (i == outstrings.length-1)
                            outstrings[i] = theProfile;
                        else
                            outstrings[i] = records[i];
                    }
                }
                records = null;
                
                // write the profile file anew through a temporary file that replaces it
                File tmpFile = new File(profilePath + ".tmp");
                profileFile = null;
                profileFile = new File(profilePath);
                try {
                    try (PrintWriter writer = new PrintWriter(new FileWriter(tmpFile))) {
                        for (int i = 0; i < outstrings.length; i++) {
                            writer.println(outstrings[i]);
                        }
                        if (writer.checkError())
                            throw new IOException("profile file could not be written");
                    }
                    Files.move(tmpFile.toPath(), profileFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    tmpFile.delete();
                    JOptionPane.showMessageDialog(TalbeVik.mainFrame, "The camera profile could not be saved.",
                            "Create camera profile", JOptionPane.ERROR_MESSAGE);
                }
                outstrings = null;
                profileFile = null;
            }
            else {
                // make a new file and write the current profile on the fresh line
                try (PrintWriter writer = new PrintWriter(new FileWriter(profileFile))) {
                    // FileWriter creates the file on the first save.
                    writer.println(theProfile);
                } catch (IOException e) {
                    JOptionPane.showMessageDialog(TalbeVik.mainFrame, "The camera profile could not be saved.",
                            "Create camera profile", JOptionPane.ERROR_MESSAGE);
                }
            }
            theCamera = null;
            theLens = null;
            theProfile = null;
        }
        camField = null;
        lensField = null;
        label = null;
        panel = null;
    }
}
