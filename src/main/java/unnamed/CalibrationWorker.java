/*
 * Runs one calibration chain on an image off the event thread. The chains are light pollution and
 * gradient removal, background calibration, star color calibration, two combined chains that end
 * in star color calibration, and vignetting removal, and tempLabel picks which one runs. The
 * constructor copies the current slider, checkbox and combo settings into fields and detaches the
 * result table's selection listener. runTask either loads workingFile through GeneralImageLoader
 * or takes workingData, then hands the image to ProcessingSession, modelling, calibration and FITS
 * save tasks on the shared MainWindow executors, polling each one until it finishes. It returns a
 * three-slot array (one saved file with its FITS keywords and comments), a six-slot array (two
 * saves), or null. done() then restores the listener, releases the controller and opens the saved
 * files through ImageOpenTask.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.Color;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * The result type is the Object[] built by runTask, either three or six slots, or null; Void means
 * no intermediate chunks are published, and progress is reported only through setProgress.
 */
public class CalibrationWorker extends SwingWorker<Object[], Void> {

    /**
     * Holds the session of whichever processing step is running. Every branch closes it and sets
     * it back to null before saving or returning, so it is non-null only while a session is open.
     */
    public ProcessingSession imageProcessor;
    /**
     * Combo selection captured in the constructor and passed to GeneralImageLoader; done() clears
     * it.
     */
    private String model;
    private String interpolation;
    /**
     * Fixed to TalbeVik.taskLabels[4] and passed as the label of every save except the artificial
     * flat, and to each ImageOpenTask in done().
     */
    private String processingLabel;
    /**
     * Exactly one of workingFile and workingData must be non-null: a file selects the load path in
     * runTask, and an array selects the in-memory path.
     */
    private File workingFile;
    /**
     * The three ratios are slider positions divided by 1000, so a slider at 250 gives 0.25; they
     * are used only when the file is loaded.
     */
    private double lightRatio;
    private double middleRatio;
    private double darkRatio;
    /**
     * Checkbox states copied at construction, so toggling the boxes during the run has no effect
     * on this load.
     */
    private boolean keepOneChecked;
    private boolean keepTwoChecked;
    /**
     * An already loaded image array. runTask takes it into a local variable and then clears the
     * field.
     */
    private Object[] workingData;
    /**
     * Passed unchanged to every ProcessingSession this worker creates.
     */
    private int stackingType;
    /**
     * Chooses the branch in runTask. It can be rewritten during loading when star color
     * calibration is asked for on data whose slot 30 is null.
     */
    private String tempLabel;
    /**
     * Passed to the ImageOpenTask of the last file opened in done(); in the two-file case the
     * first open always gets false.
     */
    private boolean saveData;
    /**
     * done() clears its processingTask, checks pendingTask and reads moveOnAfterThisTask.
     */
    final ProcessingController controller;

    /**
     * All UI values are read here, before the worker starts, so the background thread works from a
     * snapshot and later edits in the window do not change a run in progress.
     */
    CalibrationWorker(ProcessingController controller, File newWorkingFile, Object[] newWorkingData, boolean passedSaveData, String newLabel, int newStackingType) {
        super();
        this.controller = controller;
        stackingType = newStackingType;
        processingLabel = TalbeVik.taskLabels[4];
        tempLabel = newLabel;
        workingFile = newWorkingFile;
        workingData = newWorkingData;
        saveData = passedSaveData;
        // Copies both spinner values into the static fields on TalbeVik, for code elsewhere to
        // read while this task runs.
        TalbeVik.firstValue = TalbeVik.firstSpinner.getValue();
        TalbeVik.secondValue = TalbeVik.secondSpinner.getValue();
        // The listener is removed before the table selection is cleared, so clearing the selection
        // below does not trigger it; done() adds the same listener back.
        MainWindow.selectionModel.removeListSelectionListener(MainWindow.selectionListener);
        // getSelectedRow gives -1 when nothing is selected, and the removal is skipped in that
        // case.
        int selectedIndex = MainWindow.resultTable.getSelectedRow();
        if (selectedIndex != -1) {
            MainWindow.resultTable.removeRowSelectionInterval(selectedIndex, selectedIndex);
        }
        // Marks the main window busy before any background work begins.
        MainWindow.iAmBusy = true;
        // The star calibration panel is reset only when both background and star calibration are
        // enabled; in every other combination the background panel is reset.
        if (TalbeVik.backgroundCalibrationEnabled && TalbeVik.starCalibrationEnabled) {
            MainWindow.starCalibrationPanel.reset();
        } else {
            MainWindow.backgroundPanel.reset();
        }
        // Integer slider values are cast to double before dividing, so a value such as 750 gives
        // 0.75 rather than being truncated by integer division.
        lightRatio = (double) MainWindow.ratioPanel.lowerSlider.getValue() / 1000;
        middleRatio = (double) MainWindow.ratioPanel.middleSlider.getValue() / 1000;
        darkRatio = (double) MainWindow.ratioPanel.upperSlider.getValue() / 1000;
        // Equivalent to assigning isSelected() directly; both flags are fixed for the rest of the
        // run.
        if (TalbeVik.includeFirstCheck.isSelected()) {
            keepOneChecked = true;
        } else {
            keepOneChecked = false;
        }
        if (TalbeVik.includeSecondCheck.isSelected()) {
            keepTwoChecked = true;
        } else {
            keepTwoChecked = false;
        }
        // Takes the item at the selected index of each combo as a string for the loader.
        model = TalbeVik.modelCombo.getItemAt(TalbeVik.modelCombo.getSelectedIndex());
        interpolation = TalbeVik.interpolationCombo.getItemAt(TalbeVik.interpolationCombo.getSelectedIndex());
    }

    /**
     * Runs on the SwingWorker's background thread; all the work is in runTask, and its return
     * value becomes what get() yields in done().
     */
    @Override
    protected Object[] doInBackground() {
        return runTask();
    }

    /**
     * Returns null when loading fails, is cancelled or the star calibration dialog is dismissed.
     * Otherwise it returns backgroundResult, whose slots stay null for any save that did not
     * complete. Every wait on a sub-task polls isDone with 1 ms sleeps and checks isCancelled on
     * each pass.
     */
    protected Object[] runTask() {
        // The first progress report, before any loading starts.
        setProgress(Math.min(1, 100));
        Object[] calculateResult = null;
        // Metadata defaults: exposure and gain stay 0 and the strings stay null when neither the
        // header nor the data array supplies them.
        double exposureTime = 0;
        double isoSpeed = 0;
        String instrument = null;
        String cfaPattern = null;
        String observationDate = null;
        // Load path: the image comes from disk, and the metadata strings come from the file
        // header.
        if (null != workingFile && null == workingData) {
            // The base name is used as the loader's image title.
            String openedImageTitle = FileNameUtil.getBaseName(workingFile);
            if (isCancelled()) {
                return null;
            }
            setProgress(Math.min(5, 100));
            // The header is read by the file's type label, for the saves' instrument, CFA pattern
            // and date arguments; exposure and gain come from the loaded data below.
            ImageLoader imageLoader = new ImageLoader();
            imageLoader.loadImage(workingFile, FileNameUtil.getImageType(workingFile));
            instrument = imageLoader.getModel();
            cfaPattern = imageLoader.getGreyFlag();
            observationDate = imageLoader.getTimestamp();
            // Only the three header strings are kept, so the loader is cleared and dropped before
            // the full image load starts.
            imageLoader.clear();
            imageLoader = null;
            if (isCancelled()) {
                return null;
            }
            setProgress(Math.min(10, 100));
            // The loader receives the snapshotted ratios, checkbox flags, model and interpolation;
            // every other argument is a fixed value.
            GeneralImageLoader dataGrabber = new GeneralImageLoader(openedImageTitle,
                    "linearImage", false, workingFile, lightRatio, middleRatio, darkRatio, keepOneChecked, model, interpolation, keepTwoChecked, false, false, null, null, false, null, null, false, null, null, false, null, null, false, null,
                    0, null, TalbeVik.presets[0], null, false, false, false, 1d, 1d, null, false, MainWindow.outputSettings,
                    null, null, null, "getComposition", false, 0.0d, null, false, null, false, TalbeVik.defaultFlag, TalbeVik.defaultFlag, false, 1.0, false, 1.0, false, 1.0);
            // execute() runs the loader on SwingWorker's own executor, so this thread only waits
            // on it.
            dataGrabber.execute();
            // An interrupt during the wait cancels the loader and ends the task with null, so
            // done() receives no saved file.
            while (dataGrabber.isDone() == false) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ignore) {
                    dataGrabber.cancel(true);
                    dataGrabber = null;
                    return null;
                }
                // Maps the loader's 0 to 100 progress onto 10 to 99 here: a loader at 50 gives 10
                // + (int) 44.5 = 54, and a loader at 100 gives 10 + 89 = 99, leaving 100 for the
                // end of loading.
                int progress = 10 + (int) (0.89d * dataGrabber.getProgress());
                setProgress(Math.min(progress, 100));
            }
            try {
                // The loader's array becomes calculateResult. Slots 18 and 17 fill exposureTime
                // and isoSpeed only when present; otherwise the zero defaults stay.
                calculateResult = dataGrabber.get();
                if (null != calculateResult[18]) {
                    exposureTime = (Double) calculateResult[18];
                }
                if (null != calculateResult[17]) {
                    isoSpeed = (Double) calculateResult[17];
                }
                // When the loader reports ready, the slot 42 array (null if absent) is stored in
                // column 10 of the first fileTable row whose file path string equals the loaded
                // file's path.
                if (dataGrabber.isReady()) {
                    double[] meanSD = null;
                    if (null != calculateResult[42]) {
                        meanSD = (double[]) calculateResult[42];
                    }
                    File loadedFile = dataGrabber.getWorkingFile();
                    int tableLength = MainWindow.fileTable.length;
                    // Rows are compared by path string, and the loop stops at the first match; if
                    // no row matches, nothing is stored.
                    for (int i = 0; i < tableLength; i++) {
                        File tableFile = (File) MainWindow.fileTable[i][0];
                        if (loadedFile.toString().equals(tableFile.toString())) {
                            MainWindow.fileTable[i][10] = meanSD;
                            tableFile = null;
                            break;
                        }
                        tableFile = null;
                    }
                    loadedFile = null;
                    meanSD = null;
                }
                dataGrabber = null;
            } catch (InterruptedException ignore) {
                // Interrupt, failure and cancellation of the loader all end the task with null;
                // only an execution failure is reported to ErrorReporter.
                return null;
            } catch (ExecutionException e) {
                ErrorReporter.report(e, new String("GeneralImageLoader"));
                return null;
            } catch (java.util.concurrent.CancellationException e) {
                return null;
            }
            dataGrabber = null;
            if (isCancelled()) {
                return null;
            }
            // Loading is done, so progress jumps to 100 before the calibration steps, which report
            // no further progress.
            setProgress(Math.min(100, 100));
            // Display of the loaded result is queued on the event thread with this worker, while
            // the calibration continues here.
            SwingUtilities.invokeLater(new ResultDisplayRunnable(this));
            // Star color calibration is requested, but slot 30 of the loaded data is null. The
            // user is asked which preceding tool to run, and the answer rewrites tempLabel so that
            // one of the combined branches below runs instead.
            if (tempLabel.equals("Star Color Calibration Task") && calculateResult[30] == null) {
                JTextArea justInfo = new JTextArea();
                justInfo.setEditable(false);
                justInfo.setFont(TalbeVik.labelFont);
                justInfo.setBackground(Color.DARK_GRAY);
                justInfo.setForeground(TalbeVik.statusColor);
                justInfo.append(System.lineSeparator());
                justInfo.append("The image data is not yet background calibrated..." + System.lineSeparator());
                justInfo.append("and probably also not corrected for light pollution and gradients.");
                justInfo.append(System.lineSeparator() + System.lineSeparator());
                justInfo.append("Background calibration is essential to be able to perform Star Color Calibration correctly," + System.lineSeparator());
                justInfo.append("and it is also important to have corrected the image for Light pollution and/or gradients" + System.lineSeparator());
                justInfo.append("before performing Star Color Calibration.");
                justInfo.append(System.lineSeparator() + System.lineSeparator());
                justInfo.append("So you will first need to perform either the" + System.lineSeparator());
                justInfo.append(" - remove light pollution tool, which will perform both light pollution/gradient correction" + System.lineSeparator());
                justInfo.append("   and background calibration, or you will need to run the" + System.lineSeparator());
                justInfo.append(" - calibrate background tool, which will only perform background calibration.");
                justInfo.append(System.lineSeparator() + System.lineSeparator());
                justInfo.append("Which tool do you want to perform first?");
                String title = "The image data is not yet Background Calibrated...";
                String[] possibles = {"remove light pollution/gradients", "calibrate background"};
                // Modal input dialog offering the two options, with light pollution removal
                // preselected.
                Object response = JOptionPane.showInputDialog(TalbeVik.parentFrame,
                        justInfo,
                        title,
                        JOptionPane.WARNING_MESSAGE, TalbeVik.dialogIcon, possibles, possibles[0]);
                justInfo = null;
                // A null response means the dialog was closed or cancelled, which ends the task
                // with null.
                if (response == null) {
                    return null;
                }
                // The chosen string maps to a combined label; any other value also ends the task.
                if (response.equals(possibles[0])) {
                    tempLabel = "Remove Light Pollution and Star Color Calibration Task";
                } else if (response.equals(possibles[1])) {
                    tempLabel = "Calibrate Background and Star Color Calibration Task";
                } else {
                    return null;
                }
                possibles = null;
            }
        } else if (null == workingFile && null != workingData) {
            // In-memory path: metadata comes from slots 19, 22 and 20 of the given array instead
            // of a file header, and each value is taken only when non-null.
            calculateResult = workingData;
            // The field is cleared so the worker no longer holds the caller's array through
            // workingData.
            workingData = null;
            if (null != calculateResult[18]) {
                exposureTime = (Double) calculateResult[18];
            }
            if (null != calculateResult[17]) {
                isoSpeed = (Double) calculateResult[17];
            }
            if (null != calculateResult[19]) {
                instrument = (String) calculateResult[19];
            }
            if (null != calculateResult[22]) {
                cfaPattern = (String) calculateResult[22];
            }
            if (null != calculateResult[20]) {
                observationDate = (String) calculateResult[20];
            }
            if (isCancelled()) {
                return null;
            }
            // Nothing was loaded on this path, so progress goes straight to 100.
            setProgress(Math.min(100, 100));
        }
        // The scale defaults to 1 and is replaced by element 2 of the slot 4 array when present.
        // It is used only when an artificial flat is built in the vignetting branch.
        double imageScaleBuffer = 1d;
        if (null != calculateResult[4]) {
            double[] canvasDimension = (double[]) calculateResult[4];
            imageScaleBuffer = canvasDimension[2];
            canvasDimension = null;
        }
        // The FITS keyword and comment arrays from slots 43 and 44, or null; they go to every save
        // and back to done() for reopening.
        String[] fitsKeywords = null;
        if (null != calculateResult[43]) {
            fitsKeywords = (String[]) calculateResult[43];
        }
        String[] fitsComments = null;
        if (null != calculateResult[44]) {
            fitsComments = (String[]) calculateResult[44];
        }
        // Three slots hold one saved file, its keywords and its comments; the two combined
        // branches replace this with six slots. Early exits return it as it stands, so done() can
        // receive an array whose slots are all null.
        Object[] backgroundResult = new Object[3];
        // Light pollution branch. The model and background calibration steps run for both labels;
        // only the saves and the star step differ.
        if (tempLabel.equals("Remove Light Pollution/ Gradients Task") || tempLabel.equals("Remove Light Pollution and Star Color Calibration Task")) {
            // remove light pollution and gradients, alone or followed by star color calibration
            boolean imageWasBackgroundCalibrated = ProcessingController.checkBackgroundCalibrate(calculateResult, tempLabel, false);
            // The title is the input file's name, otherwise the name of the File in slot 16,
            // otherwise a fixed placeholder; each branch repeats this same three-way choice.
            String selectedImageTitle;
            if (null != workingFile) {
                selectedImageTitle = workingFile.getName().toString();
            } else if (calculateResult[16] != null) {
                selectedImageTitle = ((File) calculateResult[16]).getName().toString();
            } else {
                selectedImageTitle = "image-viewer-image";
            }
            // The session is always created with the light pollution label, even for the combined
            // label, because this step only builds the model.
            imageProcessor = new ProcessingSession(selectedImageTitle, calculateResult,
                    "Remove Light Pollution/ Gradients Task", stackingType, false, false, true, null);
            // processModel returns null when no model was produced; the session is closed and the
            // still-empty three-slot array is returned.
            Object[] modelProcessResult = imageProcessor.processModel();
            if (null == modelProcessResult) {
                imageProcessor.close();
                imageProcessor = null;
                calculateResult = null;
                modelProcessResult = null;
                return backgroundResult;
            }
            // The modelling task gets both the session's model result and the image data, and runs
            // on the modeller executor.
            LightPollutionModelTask lightPollutionCalibrator = new LightPollutionModelTask(modelProcessResult, calculateResult);
            MainWindow.modellerExecutor.submit(lightPollutionCalibrator);
            // Interrupts during the sleep are swallowed; cancellation is noticed only through
            // isCancelled on the next pass, which also cancels the modelling task and closes the
            // session.
            while (lightPollutionCalibrator.isDone() == false) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ignore) {
                }
                if (isCancelled()) {
                    lightPollutionCalibrator.cancel(true);
                    lightPollutionCalibrator = null;
                    imageProcessor.close();
                    imageProcessor = null;
                    modelProcessResult = null;
                    calculateResult = null;
                    return backgroundResult;
                }
            }
            // A failure cancels this worker instead of returning at once. The code below still
            // starts background calibration, and its wait loop sees the cancellation and returns.
            try {
                lightPollutionCalibrator.get();
            } catch (InterruptedException ignore) {
                cancel(true);
            } catch (ExecutionException e) {
                ErrorReporter.report(e, new String("LightPollutionModelCalibration"));
                cancel(true);
            } catch (java.util.concurrent.CancellationException e) {
                cancel(true);
            }
            lightPollutionCalibrator = null;
            imageProcessor.close();
            imageProcessor = null;
            // Slot 5 of the model result is the correction model handed to background calibration.
            double[] correctionModel = (double[]) modelProcessResult[5];
            modelProcessResult = null;
            // Background calibration runs on the background executor, and its result replaces
            // calculateResult for the saves and the star step.
            BackgroundCalibrationTask modelExtractor = new BackgroundCalibrationTask(calculateResult, correctionModel);
            correctionModel = null;
            MainWindow.backgroundExecutor.submit(modelExtractor);
            while (modelExtractor.isDone() == false) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ignore) {
                }
                if (isCancelled()) {
                    modelExtractor.cancel(true);
                    modelExtractor = null;
                    calculateResult = null;
                    return backgroundResult;
                }
            }
            try {
                calculateResult = modelExtractor.get();
            } catch (InterruptedException ignore) {
                cancel(true);
            } catch (ExecutionException e) {
                ErrorReporter.report(e, new String("BackGroundCalibraterWorker"));
                cancel(true);
            } catch (java.util.concurrent.CancellationException e) {
                cancel(true);
            }
            modelExtractor = null;
            // Covers both a cancellation from the user and one raised by a failed get() above.
            if (isCancelled()) {
                return backgroundResult;
            }
            // Copies slot 28 into slot 30. The load path treats a null slot 30 as data that is not
            // background calibrated, and slot 30 is also the extra array passed to the save below.
            calculateResult[30] = calculateResult[28];
            // The output name is the base name plus "-lpc", plus "-cbg" when the image was already
            // background calibrated, so a base name "M31" gives "M31-lpc" or "M31-lpc-cbg".
            if (tempLabel.equals("Remove Light Pollution/ Gradients Task")) {
                String newImageTitle = FileNameUtil.getBaseName(selectedImageTitle);
                selectedImageTitle = null;
                newImageTitle += "-lpc";
                if (imageWasBackgroundCalibrated) {
                    newImageTitle += "-cbg";
                }
                // Saves the calibrated data as a 32-bit float FITS file in the output directory,
                // with the header metadata, slot 30, and the keyword and comment arrays.
                ImageSaveTask fitsSaveTask = new ImageSaveTask(false, true, true, MainWindow.outputDirectory, true, newImageTitle, false, "FITS", false,
                        "32 bits floats", true, 0, true, null, true, 72, true, calculateResult, processingLabel, cfaPattern, "", observationDate,
                        isoSpeed, instrument, exposureTime, null, null, null, null, null, null, null, null, null, null,
                        null, (double[]) calculateResult[30], fitsKeywords, fitsComments, null, false);
                // The save task listens to its own property changes; the listener is removed again
                // after cleanup.
                fitsSaveTask.addPropertyChangeListener(fitsSaveTask);
                newImageTitle = null;
                // The metadata strings can be cleared here because this branch saves only once.
                instrument = null;
                cfaPattern = null;
                observationDate = null;
                MainWindow.saveExecutor.submit(fitsSaveTask);
                while (fitsSaveTask.isDone() == false) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ignore) {
                    }

                    if (isCancelled()) {
                        fitsSaveTask.cancel(true);
                        fitsSaveTask = null;
                        return backgroundResult;
                    }
                }
                try {
                    // The save's result is stored as slot 0, and done() casts it to File. Slots 1
                    // and 2 carry the keywords and comments for reopening.
                    backgroundResult[0] = fitsSaveTask.get();
                    backgroundResult[1] = fitsKeywords;
                    backgroundResult[2] = fitsComments;
                } catch (InterruptedException ignore) {
                    cancel(true);
                } catch (ExecutionException e) {
                    ErrorReporter.report(e, new String("GeneralImageSaver"));
                    cancel(true);
                } catch (java.util.concurrent.CancellationException e) {
                    cancel(true);
                }
                fitsSaveTask.cleanup();
                fitsKeywords = null;
                fitsComments = null;
                fitsSaveTask.removePropertyChangeListener(fitsSaveTask);
                fitsSaveTask = null;
                if (isCancelled()) {
                    return backgroundResult;
                }
            } else if (tempLabel.equals("Remove Light Pollution and Star Color Calibration Task")) {
                // Six slots: the light pollution result goes in 0 to 2, and the later star color
                // result goes in 3 to 5.
                backgroundResult = new Object[6];
                String newImageTitle = FileNameUtil.getBaseName(selectedImageTitle);
                selectedImageTitle = null;
                newImageTitle += "-lpc";
                if (imageWasBackgroundCalibrated) {
                    newImageTitle += "-cbg";
                }
                ImageSaveTask fitsSaveTask = new ImageSaveTask(false, true, true, MainWindow.outputDirectory, true, newImageTitle, false, "FITS", false,
                        "32 bits floats", true, 0, true, null, true, 72, true, calculateResult, processingLabel, cfaPattern, "", observationDate,
                        isoSpeed, instrument, exposureTime, null, null, null, null, null, null, null, null, null, null,
                        null, (double[]) calculateResult[30], fitsKeywords, fitsComments, null, false);
                // Unlike the single-save branch, the metadata strings and the title stay set here
                // because the second save reuses them.
                fitsSaveTask.addPropertyChangeListener(fitsSaveTask);
                MainWindow.saveExecutor.submit(fitsSaveTask);
                while (fitsSaveTask.isDone() == false) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ignore) {
                    }

                    if (isCancelled()) {
                        fitsSaveTask.cancel(true);
                        fitsSaveTask = null;
                        return backgroundResult;
                    }
                }
                try {
                    backgroundResult[0] = fitsSaveTask.get();
                    backgroundResult[1] = fitsKeywords;
                    backgroundResult[2] = fitsComments;
                } catch (InterruptedException ignore) {
                    cancel(true);
                } catch (ExecutionException e) {
                    ErrorReporter.report(e, new String("GeneralImageSaver"));
                    cancel(true);
                } catch (java.util.concurrent.CancellationException e) {
                    cancel(true);
                }
                fitsSaveTask.cleanup();
                fitsSaveTask.removePropertyChangeListener(fitsSaveTask);
                fitsSaveTask = null;
                if (isCancelled()) {
                    return backgroundResult;
                }
                // Modal notice that star color calibration follows; it offers no choice, and the
                // chain continues once it is closed.
                JTextArea justInfo = new JTextArea();
                justInfo.setEditable(false);
                justInfo.setFont(TalbeVik.labelFont);
                justInfo.setBackground(Color.DARK_GRAY);
                justInfo.setForeground(TalbeVik.statusColor);
                justInfo.append(System.lineSeparator());
                justInfo.append("The image data is now corrected for light pollution and gradients");
                justInfo.append(" and also background calibrated...");
                justInfo.append(System.lineSeparator() + System.lineSeparator());
                justInfo.append("We will now start the Star Color Calibration tool on this result.");
                JOptionPane.showMessageDialog(TalbeVik.parentFrame, justInfo, "The image data is now ready for Star Color Calibration", JOptionPane.INFORMATION_MESSAGE, TalbeVik.dialogIcon);
                justInfo = null;
                // The title was cleared after building the first name, so it is derived again for
                // the star color session.
                if (null != workingFile) {
                    selectedImageTitle = workingFile.getName().toString();
                } else if (calculateResult[16] != null) {
                    selectedImageTitle = ((File) calculateResult[16]).getName().toString();
                } else {
                    selectedImageTitle = "image-viewer-image";
                }
                // Star color calibration runs on the calibrated array. A null result returns the
                // six-slot array with only the first save filled.
                imageProcessor = new ProcessingSession(selectedImageTitle, calculateResult,
                        "Star Color Calibration Task", stackingType, false, false, false, null);
                Object[] returnObject = imageProcessor.process();
                if (null == returnObject) {
                    imageProcessor.close();
                    imageProcessor = null;
                    newImageTitle = null;
                    selectedImageTitle = null;
                    returnObject = null;
                    return backgroundResult;
                }
                imageProcessor.close();
                imageProcessor = null;
                // newImageTitle still holds the first save's name, so "M31-lpc-cbg" becomes
                // "M31-lpc-cbg-csc".
                newImageTitle += "-csc";
                // This save also passes slots 6, 9, 7 and 8 and slot 30 of the star color result
                // as extra arrays.
                fitsSaveTask = new ImageSaveTask(false, true, true, MainWindow.outputDirectory, true, newImageTitle, false, "FITS", false,
                        "32 bits floats", true, 0, true, null, true, 72, true, returnObject, processingLabel, cfaPattern, "", observationDate,
                        isoSpeed, instrument, exposureTime, null, (double[]) returnObject[6], (double[]) returnObject[9], (double[]) returnObject[7], (double[]) returnObject[8], null, null, null, null, null,
                        null, (double[]) returnObject[30], fitsKeywords, fitsComments, null, false);
                fitsSaveTask.addPropertyChangeListener(fitsSaveTask);
                newImageTitle = null;
                selectedImageTitle = null;
                returnObject = null;
                MainWindow.saveExecutor.submit(fitsSaveTask);
                while (fitsSaveTask.isDone() == false) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ignore) {
                    }

                    if (isCancelled()) {
                        fitsSaveTask.cancel(true);
                        fitsSaveTask = null;
                        return backgroundResult;
                    }
                }
                try {
                    // The second save fills slots 3 to 5; done() opens this file after the one in
                    // slot 0.
                    backgroundResult[3] = fitsSaveTask.get();
                    backgroundResult[4] = fitsKeywords;
                    backgroundResult[5] = fitsComments;
                } catch (InterruptedException ignore) {
                    cancel(true);
                } catch (ExecutionException e) {
                    ErrorReporter.report(e, new String("GeneralImageSaver"));
                    cancel(true);
                } catch (java.util.concurrent.CancellationException e) {
                    cancel(true);
                }
                fitsSaveTask.cleanup();
                fitsKeywords = null;
                fitsComments = null;
                fitsSaveTask.removePropertyChangeListener(fitsSaveTask);
                fitsSaveTask = null;
                if (isCancelled()) {
                    return backgroundResult;
                }
            }
        } else if (tempLabel.equals("Calibrate Background Task") || tempLabel.equals("Calibrate Background and Star Color Calibration Task")) {
            boolean imageWasBackgroundCalibrated = ProcessingController.checkBackgroundCalibrate(calculateResult, tempLabel, true);
            if (!imageWasBackgroundCalibrated) {
                return backgroundResult;
            }
            String selectedImageTitle;
            if (null != workingFile) {
                selectedImageTitle = workingFile.getName().toString();
            } else if (calculateResult[16] != null) {
                selectedImageTitle = ((File) calculateResult[16]).getName().toString();
            } else {
                selectedImageTitle = "image-viewer-image";
            }
            // Unlike the light pollution branch, this uses process() rather than processModel(),
            // and its result is saved directly with no separate calibration task.
            imageProcessor = new ProcessingSession(selectedImageTitle, calculateResult,
                    "Calibrate Background Task", stackingType, false, false, true, null);
            //
            // process the output image with background calibration
            //
            Object[] moduleResult = imageProcessor.process();
            // A null result means the session produced nothing; the session is closed and the
            // still-empty array is returned.
            if (null == moduleResult) {
                imageProcessor.close();
                imageProcessor = null;
                selectedImageTitle = null;
                moduleResult = null;
                return backgroundResult;
            }
            imageProcessor.close();
            imageProcessor = null;
            // Background calibration only: a single save named base name plus "-cbg", for example
            // "M31-cbg".
            if (tempLabel.equals("Calibrate Background Task")) {
                String newImageTitle = FileNameUtil.getBaseName(selectedImageTitle);
                selectedImageTitle = null;
                newImageTitle += "-cbg";
                // Besides the data, slots 6, 9, 7 and 8 and slot 30 of the session result are
                // passed to the save.
                ImageSaveTask fitsSaveTask = new ImageSaveTask(false, true, true, MainWindow.outputDirectory, true, newImageTitle, false, "FITS", false,
                        "32 bits floats", true, 0, true, null, true, 72, true, moduleResult, processingLabel, cfaPattern, "", observationDate,
                        isoSpeed, instrument, exposureTime, null, (double[]) moduleResult[6], (double[]) moduleResult[9], (double[]) moduleResult[7], (double[]) moduleResult[8], null, null, null, null, null,
                        null, (double[]) moduleResult[30], fitsKeywords, fitsComments, null, false);
                fitsSaveTask.addPropertyChangeListener(fitsSaveTask);
                newImageTitle = null;
                moduleResult = null;
                MainWindow.saveExecutor.submit(fitsSaveTask);
                while (fitsSaveTask.isDone() == false) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ignore) {
                    }

                    if (isCancelled()) {
                        fitsSaveTask.cancel(true);
                        fitsSaveTask = null;
                        return backgroundResult;
                    }
                }
                try {
                    backgroundResult[0] = fitsSaveTask.get();
                    backgroundResult[1] = fitsKeywords;
                    backgroundResult[2] = fitsComments;
                } catch (InterruptedException ignore) {
                    cancel(true);
                } catch (ExecutionException e) {
                    ErrorReporter.report(e, new String("GeneralImageSaver"));
                    cancel(true);
                } catch (java.util.concurrent.CancellationException e) {
                    cancel(true);
                }
                fitsSaveTask.cleanup();
                fitsKeywords = null;
                fitsComments = null;
                fitsSaveTask.removePropertyChangeListener(fitsSaveTask);
                fitsSaveTask = null;
                if (isCancelled()) {
                    return backgroundResult;
                }
            } else if (tempLabel.equals("Calibrate Background and Star Color Calibration Task")) {
                // Six slots: the background result goes in 0 to 2, and the star color result goes
                // in 3 to 5.
                backgroundResult = new Object[6];
                String newImageTitle = FileNameUtil.getBaseName(selectedImageTitle);
                // A separate copy of the base name, used to rebuild the second file name after the
                // first save.
                String saveImageTitle = new String(newImageTitle);
                selectedImageTitle = null;
                newImageTitle += "-cbg";
                ImageSaveTask fitsSaveTask = new ImageSaveTask(false, true, true, MainWindow.outputDirectory, true, newImageTitle, false, "FITS", false,
                        "32 bits floats", true, 0, true, null, true, 72, true, moduleResult, processingLabel, cfaPattern, "", observationDate,
                        isoSpeed, instrument, exposureTime, null, (double[]) moduleResult[6], (double[]) moduleResult[9], (double[]) moduleResult[7], (double[]) moduleResult[8], null, null, null, null, null,
                        null, (double[]) moduleResult[30], fitsKeywords, fitsComments, null, false);
                fitsSaveTask.addPropertyChangeListener(fitsSaveTask);
                MainWindow.saveExecutor.submit(fitsSaveTask);
                while (fitsSaveTask.isDone() == false) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ignore) {
                    }

                    if (isCancelled()) {
                        fitsSaveTask.cancel(true);
                        fitsSaveTask = null;
                        return backgroundResult;
                    }
                }
                try {
                    backgroundResult[0] = fitsSaveTask.get();
                    backgroundResult[1] = fitsKeywords;
                    backgroundResult[2] = fitsComments;
                } catch (InterruptedException ignore) {
                    cancel(true);
                } catch (ExecutionException e) {
                    ErrorReporter.report(e, new String("GeneralImageSaver"));
                    cancel(true);
                } catch (java.util.concurrent.CancellationException e) {
                    cancel(true);
                }
                fitsSaveTask.cleanup();
                fitsSaveTask.removePropertyChangeListener(fitsSaveTask);
                fitsSaveTask = null;
                if (isCancelled()) {
                    return backgroundResult;
                }
                // Modal notice before star color calibration starts on the background-calibrated
                // result.
                JTextArea justInfo = new JTextArea();
                justInfo.setEditable(false);
                justInfo.setFont(TalbeVik.labelFont);
                justInfo.setBackground(Color.DARK_GRAY);
                justInfo.setForeground(TalbeVik.statusColor);
                justInfo.append(System.lineSeparator());
                justInfo.append("The image data is now background calibrated...");
                justInfo.append(System.lineSeparator() + System.lineSeparator());
                justInfo.append("We will now start the Star Color Calibration tool on this Background Calibrated result.");
                JOptionPane.showMessageDialog(TalbeVik.parentFrame, justInfo, "The image data is now Background Calibrated...", JOptionPane.INFORMATION_MESSAGE, TalbeVik.dialogIcon);
                justInfo = null;
                // The fallback title reads slot 16 of the background result, not of the original
                // data.
                if (null != workingFile) {
                    selectedImageTitle = workingFile.getName().toString();
                } else if (moduleResult[16] != null) {
                    selectedImageTitle = ((File) moduleResult[16]).getName().toString();
                } else {
                    selectedImageTitle = "image-viewer-image";
                }
                // The star color result replaces moduleResult; a null result returns with only
                // slots 0 to 2 filled.
                imageProcessor = new ProcessingSession(selectedImageTitle, moduleResult,
                        "Star Color Calibration Task", stackingType, false, false, false, null);
                moduleResult = imageProcessor.process();
                if (null == moduleResult) {
                    imageProcessor.close();
                    imageProcessor = null;
                    newImageTitle = null;
                    selectedImageTitle = null;
                    moduleResult = null;
                    return backgroundResult;
                }
                imageProcessor.close();
                imageProcessor = null;
                // Rebuilt from the saved base name, so "M31" gives "M31-cbg-csc".
                newImageTitle = saveImageTitle + "-cbg";
                newImageTitle += "-csc";
                fitsSaveTask = new ImageSaveTask(false, true, true, MainWindow.outputDirectory, true, newImageTitle, false, "FITS", false,
                        "32 bits floats", true, 0, true, null, true, 72, true, moduleResult, processingLabel, cfaPattern, "", observationDate,
                        isoSpeed, instrument, exposureTime, null, (double[]) moduleResult[6], (double[]) moduleResult[9], (double[]) moduleResult[7], (double[]) moduleResult[8], null, null, null, null, null,
                        null, (double[]) moduleResult[30], fitsKeywords, fitsComments, null, false);
                fitsSaveTask.addPropertyChangeListener(fitsSaveTask);
                newImageTitle = null;
                moduleResult = null;
                MainWindow.saveExecutor.submit(fitsSaveTask);
                while (fitsSaveTask.isDone() == false) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ignore) {
                    }

                    if (isCancelled()) {
                        fitsSaveTask.cancel(true);
                        fitsSaveTask = null;
                        return backgroundResult;
                    }
                }
                try {
                    // The second save's file, keywords and comments go in slots 3 to 5 for the
                    // second open in done().
                    backgroundResult[3] = fitsSaveTask.get();
                    backgroundResult[4] = fitsKeywords;
                    backgroundResult[5] = fitsComments;
                } catch (InterruptedException ignore) {
                    cancel(true);
                } catch (ExecutionException e) {
                    ErrorReporter.report(e, new String("GeneralImageSaver"));
                    cancel(true);
                } catch (java.util.concurrent.CancellationException e) {
                    cancel(true);
                }
                fitsSaveTask.cleanup();
                fitsKeywords = null;
                fitsComments = null;
                fitsSaveTask.removePropertyChangeListener(fitsSaveTask);
                fitsSaveTask = null;
                if (isCancelled()) {
                    return backgroundResult;
                }
            }
        } else if (tempLabel.equals("Star Color Calibration Task")) {
            // Star color calibration only: a false check ends the task with the empty three-slot
            // array, which stops processing of uncalibrated data.
            boolean imageWasBackgroundCalibrated = ProcessingController.checkBackgroundCalibrate(calculateResult, tempLabel, true);
            if (!imageWasBackgroundCalibrated) {
                return backgroundResult;
            }
            String selectedImageTitle;
            if (null != workingFile) {
                selectedImageTitle = workingFile.getName().toString();
            } else if (calculateResult[16] != null) {
                selectedImageTitle = ((File) calculateResult[16]).getName().toString();
            } else {
                selectedImageTitle = "image-viewer-image";
            }
            imageProcessor = new ProcessingSession(selectedImageTitle, calculateResult,
                    "Star Color Calibration Task", stackingType, false, false, false, null);
            // process() returns the calibrated arrays; a null result closes the session and
            // returns the empty array.
            Object[] modelProcessResult = imageProcessor.process();
            if (null == modelProcessResult) {
                imageProcessor.close();
                imageProcessor = null;
                calculateResult = null;
                modelProcessResult = null;
                return backgroundResult;
            }
            imageProcessor.close();
            imageProcessor = null;
            String newImageTitle = FileNameUtil.getBaseName(selectedImageTitle);
            selectedImageTitle = null;
            // Single save named base name plus "-csc", for example "M31-csc".
            newImageTitle += "-csc";
            // Besides the data, slots 6, 9, 7 and 8 and slot 30 of the session result are passed
            // to the save.
            ImageSaveTask fitsSaveTask = new ImageSaveTask(false, true, true, MainWindow.outputDirectory, true, newImageTitle, false,
                    "FITS", false, "32 bits floats", true, 0, true, null, true, 72, true, modelProcessResult, processingLabel, cfaPattern,
                    "", observationDate, isoSpeed, instrument, exposureTime, null, (double[]) modelProcessResult[6], (double[]) modelProcessResult[9], (double[]) modelProcessResult[7], (double[]) modelProcessResult[8],
                    null, null, null, null, null, null, (double[]) modelProcessResult[30], fitsKeywords, fitsComments, null, false);
            fitsSaveTask.addPropertyChangeListener(fitsSaveTask);
            newImageTitle = null;
            modelProcessResult = null;
            MainWindow.saveExecutor.submit(fitsSaveTask);
            while (fitsSaveTask.isDone() == false) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ignore) {
                }

                if (isCancelled()) {
                    fitsSaveTask.cancel(true);
                    fitsSaveTask = null;
                    return backgroundResult;
                }
            }
            try {
                // The saved file and its keyword and comment arrays fill slots 0 to 2 for
                // reopening in done().
                backgroundResult[0] = fitsSaveTask.get();
                backgroundResult[1] = fitsKeywords;
                backgroundResult[2] = fitsComments;
            } catch (InterruptedException ignore) {
                cancel(true);
            } catch (ExecutionException e) {
                ErrorReporter.report(e, new String("GeneralImageSaver"));
                cancel(true);
            } catch (java.util.concurrent.CancellationException e) {
                cancel(true);
            }
            fitsSaveTask.cleanup();
            fitsKeywords = null;
            fitsComments = null;
            fitsSaveTask.removePropertyChangeListener(fitsSaveTask);
            fitsSaveTask = null;
            if (isCancelled()) {
                return backgroundResult;
            }
        } else if (tempLabel.equals("Remove Vignetting Task")) {
            String selectedImageTitle;
            if (null != workingFile) {
                selectedImageTitle = workingFile.getName().toString();
            } else if (calculateResult[16] != null) {
                selectedImageTitle = ((File) calculateResult[16]).getName().toString();
            } else {
                selectedImageTitle = "image-viewer-image";
            }
            // The session is opened with the vignetting label, and processModel builds the model
            // result used by both paths below.
            imageProcessor = new ProcessingSession(selectedImageTitle, calculateResult,
                    "Remove Vignetting Task", stackingType, false, false, true, null);
            // A null model closes the session and returns the empty three-slot array.
            Object[] moduleResult = imageProcessor.processModel();
            if (null == moduleResult) {
                imageProcessor.close();
                imageProcessor = null;
                selectedImageTitle = null;
                moduleResult = null;
                return backgroundResult;
            }
            if (imageProcessor.artificialFlat) {
                //save the processed image as the flat master file
                imageProcessor.close();
                imageProcessor = null;
                // The flat result is built from the model result, the slot 15 int array and the
                // scale read from slot 4; its slot 5 is passed to the save below.
                Object[] flatResult = ProcessingController.calculateResult(moduleResult, (int[]) calculateResult[15], imageScaleBuffer);
                // Numbers are concatenated as doubles. ISO 800, 120 s and instrument EOS give
                // MasterFlat-ISO_gain_800.0-exposure_120.0s-Instrument_EOS-artificialFlatFromLight.
                String newImageTitle = "MasterFlat-ISO_gain_" + isoSpeed + "-exposure_" + exposureTime + "s-Instrument_" + instrument + "-" + "artificialFlatFromLight";
                // The flat is saved under taskLabels[7] rather than processingLabel, with "no" and
                // a null observation date.
                ImageSaveTask fitsSaveTask = new ImageSaveTask(false, true, true, MainWindow.outputDirectory, true, newImageTitle, false,
                        "FITS", false, "32 bits floats", true, 0, true, null, true, 72, true, flatResult, TalbeVik.taskLabels[7],
                        cfaPattern, "no", null, isoSpeed, instrument, exposureTime, (double[]) flatResult[5], null, null, null, null,
                        null, null,
                        null, null, null, null, null, fitsKeywords, fitsComments, null, false);
                // The save task listens to its own property changes; the listener is removed again
                // after cleanup.
                fitsSaveTask.addPropertyChangeListener(fitsSaveTask);
                newImageTitle = null;
                flatResult = null;
                selectedImageTitle = null;
                moduleResult = null;
                cfaPattern = null;
                instrument = null;
                observationDate = null;
                // Only the save is waited on here; the session was already closed before the flat
                // was built.
                MainWindow.saveExecutor.submit(fitsSaveTask);
                while (fitsSaveTask.isDone() == false) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ignore) {
                    }

                    if (isCancelled()) {
                        fitsSaveTask.cancel(true);
                        fitsSaveTask = null;
                        return backgroundResult;
                    }
                }
                try {
                    // The flat master file is returned in slot 0 like any other single save, so
                    // done() reopens it the same way.
                    backgroundResult[0] = fitsSaveTask.get();
                    backgroundResult[1] = fitsKeywords;
                    backgroundResult[2] = fitsComments;
                } catch (InterruptedException ignore) {
                    cancel(true);
                } catch (ExecutionException e) {
                    ErrorReporter.report(e, new String("GeneralImageSaver"));
                    cancel(true);
                } catch (java.util.concurrent.CancellationException e) {
                    cancel(true);
                }
                fitsSaveTask.cleanup();
                fitsKeywords = null;
                fitsComments = null;
                fitsSaveTask.removePropertyChangeListener(fitsSaveTask);
                fitsSaveTask = null;
                if (isCancelled()) {
                    return backgroundResult;
                }
            } else {
                //apply the vignetting model to the image and save the corrected result
                VignetteModelTask vignetteCalibrator = new VignetteModelTask(moduleResult, calculateResult);
                moduleResult = null;
                MainWindow.modellerExecutor.submit(vignetteCalibrator);
                while (vignetteCalibrator.isDone() == false) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ignore) {
                    }
                    if (isCancelled()) {
                        vignetteCalibrator.cancel(true);
                        vignetteCalibrator = null;
                        imageProcessor.close();
                        imageProcessor = null;
                        return backgroundResult;
                    }
                }
                try {
                    // The task's return value is not used; the save below writes calculateResult.
                    vignetteCalibrator.get();
                } catch (InterruptedException ignore) {
                    cancel(true);
                } catch (ExecutionException e) {
                    ErrorReporter.report(e, new String("VignetteModelCalibration"));
                    cancel(true);
                } catch (java.util.concurrent.CancellationException e) {
                    cancel(true);
                }
                vignetteCalibrator = null;
                imageProcessor.close();
                imageProcessor = null;
                // Checked here so that a failure or cancellation during modelling skips the save.
                if (isCancelled()) {
                    return backgroundResult;
                }
                String newImageTitle = FileNameUtil.getBaseName(selectedImageTitle);
                selectedImageTitle = null;
                // Output name is the base name plus "-vc", for example "M31-vc"; no extra arrays
                // are passed to this save.
                newImageTitle += "-vc";
                ImageSaveTask fitsSaveTask = new ImageSaveTask(false, true, true, MainWindow.outputDirectory, true, newImageTitle, false, "FITS", false,
                        "32 bits floats", true, 0, true, null, true, 72, true, calculateResult, processingLabel, cfaPattern, "", observationDate,
                        isoSpeed, instrument, exposureTime, null, null, null, null, null, null, null, null, null, null,
                        null, null, fitsKeywords, fitsComments, null, false);
                fitsSaveTask.addPropertyChangeListener(fitsSaveTask);
                newImageTitle = null;
                cfaPattern = null;
                instrument = null;
                observationDate = null;
                MainWindow.saveExecutor.submit(fitsSaveTask);
                while (fitsSaveTask.isDone() == false) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ignore) {
                    }

                    if (isCancelled()) {
                        fitsSaveTask.cancel(true);
                        fitsSaveTask = null;
                        return backgroundResult;
                    }
                }
                try {
                    // The corrected file and its keyword and comment arrays fill slots 0 to 2 for
                    // reopening in done().
                    backgroundResult[0] = fitsSaveTask.get();
                    backgroundResult[1] = fitsKeywords;
                    backgroundResult[2] = fitsComments;
                } catch (InterruptedException ignore) {
                    cancel(true);
                } catch (ExecutionException e) {
                    ErrorReporter.report(e, new String("GeneralImageSaver"));
                    cancel(true);
                } catch (java.util.concurrent.CancellationException e) {
                    cancel(true);
                }
                fitsSaveTask.cleanup();
                fitsKeywords = null;
                fitsComments = null;
                fitsSaveTask.removePropertyChangeListener(fitsSaveTask);
                fitsSaveTask = null;
                if (isCancelled()) {
                    return backgroundResult;
                }
            }
        }
        // Reached when the chosen branch finishes, and also when tempLabel matches no branch, in
        // which case the three-slot array is still empty.
        return backgroundResult;
    }

    @Override
    public void done() {
        Object[] stored = null;
        try {
            stored = get();
            // On success, slots 34 and 35 of the rendered data are cleared before the chart
            // refresh is scheduled.
            if (null != ViewerState.renderedData) {
                if (null != ViewerState.renderedData[34]) {
                    ViewerState.renderedData[34] = null;
                }
                if (null != ViewerState.renderedData[35]) {
                    ViewerState.renderedData[35] = null;
                }
            }
            ChartResizeListener.scheduleRefresh(true);
        } catch (InterruptedException ignore) {
        } catch (ExecutionException e) {
            // A failure inside runTask is reported, and stored stays null.
            ErrorReporter.report(e, new String("BackgroundModellerTask"));
        } catch (java.util.concurrent.CancellationException e) {
            MainWindow.resetView();
            ChartResizeListener.scheduleRefresh(true);
        }

        // Clearing processingTask tells the controller that no calibration is running anymore.
        workingFile = null;
        controller.processingTask = null;
        model = null;
        interpolation = null;

        // The follow-up for a pending task is queued behind the current event, so it runs after
        // the rest of this method has finished.
        if (controller.pendingTask != null) {
            SwingUtilities.invokeLater(new PostCompletionRunnable(this));
        }
        // The result panel is emptied, then the viewer is refreshed.
        MainWindow.resultPanel.removeAll();

        ViewerState.refresh(true);
        // Restores the listener removed in the constructor, so table selection works again.
        MainWindow.selectionModel.addListSelectionListener(MainWindow.selectionListener);
        if (stored != null) {
            // Three slots: one file is opened with its keywords and comments and with saveData. A
            // three-slot array from an early exit also takes this path, with slot 0 null inside
            // the one-element file array.
            if (stored.length == 3) {
                File[] fileNamesArray = new File[1];
                if (stored[0] != null) {
                    fileNamesArray[0] = (File) stored[0];
                }
                String[] fitsKeywords = null;
                if (stored[1] != null) {
                    fitsKeywords = (String[]) stored[1];
                }
                String[] fitsComments = null;
                if (stored[2] != null) {
                    fitsComments = (String[]) stored[2];
                }
                ImageOpenTask imageOpenWorker = new ImageOpenTask(false, fileNamesArray,
                        processingLabel, saveData, false, false, true, true, fitsKeywords, fitsComments);
                imageOpenWorker.addPropertyChangeListener(imageOpenWorker);

                MainWindow.openExecutor.submit(imageOpenWorker);
                fileNamesArray = null;
                fitsKeywords = null;
                fitsComments = null;
                imageOpenWorker = null;
            } else if (stored.length == 6) {
                File[] fileNamesArray = new File[1];
                if (stored[0] != null) {
                    fileNamesArray[0] = (File) stored[0];
                }
                String[] fitsKeywords = null;
                if (stored[1] != null) {
                    fitsKeywords = (String[]) stored[1];
                }
                String[] fitsComments = null;
                if (stored[2] != null) {
                    fitsComments = (String[]) stored[2];
                }
                ImageOpenTask imageOpenWorker = new ImageOpenTask(false, fileNamesArray,
                        processingLabel, false, false, false, true, false, fitsKeywords, fitsComments);
                imageOpenWorker.addPropertyChangeListener(imageOpenWorker);

                MainWindow.openExecutor.submit(imageOpenWorker);
                fileNamesArray = null;
                fitsKeywords = null;
                fitsComments = null;
                imageOpenWorker = null;
                // A fresh file array is built for the second open because the first array was
                // handed to the first task.
                fileNamesArray = new File[1];
                if (stored[3] != null) {
                    fileNamesArray[0] = (File) stored[3];
                }
                fitsKeywords = null;
                if (stored[4] != null) {
                    fitsKeywords = (String[]) stored[4];
                }
                fitsComments = null;
                if (stored[5] != null) {
                    fitsComments = (String[]) stored[5];
                }
                ImageOpenTask imageOpenWorker2 = new ImageOpenTask(false, fileNamesArray,
                        processingLabel, saveData, false, false, true, true, fitsKeywords, fitsComments);
                imageOpenWorker2.addPropertyChangeListener(imageOpenWorker2);

                MainWindow.openExecutor.submit(imageOpenWorker2);
                fileNamesArray = null;
                fitsKeywords = null;
                fitsComments = null;
                imageOpenWorker2 = null;
            } else {
                // For any other array length, an open task with no files and no label is
                // submitted, as for a null result.
                ImageOpenTask imageOpenWorker = new ImageOpenTask(false, null,
                        null, saveData, false, false, true, true, null, null);
                imageOpenWorker.addPropertyChangeListener(imageOpenWorker);

                MainWindow.openExecutor.submit(imageOpenWorker);
            }
        } else {
            // A null result (failed load, dismissed dialog, error or cancellation) still submits
            // an open task, with no files and no label.
            ImageOpenTask imageOpenWorker = new ImageOpenTask(false, null,
                    null, saveData, false, false, true, true, null, null);
            imageOpenWorker.addPropertyChangeListener(imageOpenWorker);

            MainWindow.openExecutor.submit(imageOpenWorker);
        }
        // When the controller is set to move on after this task, the next button is enabled once
        // the opens have been submitted.
        if (controller.moveOnAfterThisTask) {
            TalbeVik.nextButton.setEnabled(true);
        }
    }
}
