/*
 * Runs the registration step in the background and builds one result row per file table row,
 * holding matched points, status, forward and inverse transforms and error. registerFrames polls
 * static flags until star analysis, image loading and master checks finish, then picks a reference
 * frame. It then branches on owner.registrationMode into identity registration, two-view
 * registration against one reference with optional retries, or mosaic registration through chains
 * of frame pairs. In comet mode it also detects the comet in each frame and shifts the transforms
 * by its motion. Helper tasks run on shared executors and are polled in short sleeps. done()
 * publishes the rows to MainFrame.registeredImages and resets shared flags.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.Color;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * A raw SwingWorker: doInBackground returns the result array as a plain Object, and done() casts
 * it back to Object[][][]. Progress from 0 to 100 goes out through setProgress to whoever listens
 * on this worker.
 */
public class RegistrationWorker extends SwingWorker {
	/**
	 * Holds the run's settings and the console that every status line goes to. registerFrames also
	 * writes back into it: registrationMode when the user switches mode, plus referenceSize,
	 * cometModeIndex and the comet brightness, delta and status fields.
	 */
	final Registration owner;

	/**
	 * The owner must be set before execute(), since registerFrames reads it on its very first
	 * lines.
	 */
	public RegistrationWorker(Registration owner) {
		super();
		this.owner = owner;
	}

	// comet mode: the run that the comet mode's Cancel button stops, set with MainFrame.cometWorker
	// when the comet search starts
	public java.util.concurrent.Future<?> cometFuture;

	/**
	 * Returns the result array indexed [row][0][slot] with 16 slots per row, or null when the run
	 * was cancelled. Slot 0 holds the frame's matched points and slot 1 their matches in the frame
	 * it is registered to. Slots 2 to 5 hold the status key, the frame file, the registered flag
	 * and the display text. Slots 6 and 7 hold the size and slots 8 and 9 the forward and inverse
	 * transform arrays. Slots 10 and 11 hold the error and match count, slots 12 to 14 the quality
	 * score, FWHM and star density, and slot 15 the file registered to.
	 */
	protected Object[][][] registerFrames() {
		// An inactive owner or a pending cancel request cancels the run before any waiting starts.
		// The request flag is cleared first so it does not also cancel the next run.
		if (!owner.active) {
			cancel(true);
		}
		if (owner.cancelRequested) {
			owner.cancelRequested = false;
			cancel(true);
		}
		if (isCancelled()) {
			return null; // nothing to visualize is returned since task was cancelled
		}
		// Math.min(1, 100) is just 1, a first tick so listeners see the run has started while it
		// waits.
		setProgress(Math.min(1, 100));
		// WAIT ON THE STAR ANALYSIS AND IMAGE LOAD TASK
		while (!StarAnalysisState.analysisDone) {
			// The first stage polls every 10 ms until the analysis flag is set. An interrupt cancels
			// the task.
			try {
				Thread.sleep(10L);
			} catch (InterruptedException e) {
				cancel(true);
				return null;
			}
		}
		// Even after the analysis flag is set, image loading and star analysis workers may still
		// be busy. This waits until no image is opening, the analysis done flag is set and its
		// pending count is zero.
		while (ImageOpenTask.busy || !StarAnalysisWorker.done || StarAnalysisWorker.pendingCount() != 0) {
			try {
				Thread.sleep(1L);
			} catch (InterruptedException e) {
				cancel(true);
				return null;
			}
		}
		// A cancelled star analysis leaves no star data to register on, so this run is cancelled
		// as well.
		if (StarAnalysisState.analysisCancelled) {
			talbeVik.Log.write("4) REGISTER: 3) ANALYSE STARS was cancelled, cancelling registration task as well");
			cancel(true);
		}
		if (isCancelled()) {
			return null;
		}
		// cometOnly is a static flag shared with other classes, so it is reset here and recomputed
		// for this run only.
		Registration.cometOnly = false;
		// search for light frames selected for registration on which star analysis was skipped
		if (MainFrame.fileTable != null && MainFrame.checkboxTable != null) {
			// One selected light frame with both checkbox columns 6 and 8 set is enough to switch
			// the run to cometOnly, and the scan stops at the first such row. Rows whose type in
			// column 1 does not contain frameTypes[0] are ignored.
			for (int i = 0; i < MainFrame.fileTable.length; i++) {
				if (((String) MainFrame.fileTable[i][1]).contains(TalbeVik.frameTypes[0])
						&& (Boolean) MainFrame.checkboxTable[i][6] && (Boolean) MainFrame.checkboxTable[i][8]) {
					Registration.cometOnly = true;
					break;
				}
			}
		}
		// Modes 0 and 1 match star patterns between frames, so they cannot run with cometOnly set.
		// The user is offered modes 2 and 3 instead, with mode 2 preselected.
		if (Registration.cometOnly && (owner.registrationMode.equals(TalbeVik.registrationModes[0])
				|| owner.registrationMode.equals(TalbeVik.registrationModes[1]))) {
			Object[] options = new Object[2];
			options[0] = TalbeVik.registrationModes[2];
			options[1] = TalbeVik.registrationModes[3];
			String title = "Normal & Mosaic registration modes are not possible!";
			JTextArea textArea = new JTextArea();
			textArea.setMargin(new Insets(5, 5, 5, 5));
			textArea.setEditable(false);
			textArea.setFont(TalbeVik.consoleFont);
			textArea.setBackground(Color.DARK_GRAY);
			textArea.setForeground(TalbeVik.statusColor);
			textArea.append("Normal & Mosaic registration modes are not possible! " + System.lineSeparator()
					+ System.lineSeparator() + "Star analysis was skipped, so we can't register using the stars."
					+ System.lineSeparator() + System.lineSeparator() + "Do you want to skip registration ("
					+ TalbeVik.registrationModes[3] + ") or" + System.lineSeparator() + "register using the "
					+ TalbeVik.registrationModes[2] + " registration mode?");
			// showInputDialog returns the chosen option object, or null when the dialog is closed
			// or cancelled.
			Object selectedValue = JOptionPane.showInputDialog(TalbeVik.mainFrame, textArea, title,
					JOptionPane.QUESTION_MESSAGE, TalbeVik.dialogIcon, options, options[0]);
			// A dismissed dialog cancels the run, but the method does not return here. The mode
			// stays 0 or 1, so the mode 2 block is skipped, and the run ends at one of the
			// isCancelled checks around the master verification.
			if (selectedValue == null) {
				cancel(true);
			} else if (selectedValue.equals(options[0])) {
				// use comet/one-star mode
				TalbeVik.registrationModeBox.setSelectedIndex(2);
				// The mode string is read back from the combo box after the index change. The
				// later equals checks against registrationModes therefore compare with the box's
				// own item.
				owner.registrationMode = TalbeVik.registrationModeBox
						.getItemAt(TalbeVik.registrationModeBox.getSelectedIndex());
			} else if (selectedValue.equals(options[1])) {
				// use none registration mode
				TalbeVik.registrationModeBox.setSelectedIndex(3);
				owner.registrationMode = TalbeVik.registrationModeBox
						.getItemAt(TalbeVik.registrationModeBox.getSelectedIndex());
			}
		}
		// Mode 2 runs star analysis twice, with different comet mode box settings, before asking
		// about shot times. The box index changed here is put back in done() from
		// owner.cometModeIndex.
		if (owner.registrationMode.equals(TalbeVik.registrationModes[2])) {
			owner.cometModeIndex = TalbeVik.cometModeBox.getSelectedIndex();
			// The star overlay setting is remembered in restoreStarOverlay, marked as saved and
			// then switched off. As a result, showStars below is always false while the two
			// analyses run.
			Registration.restoreStarOverlay = TalbeVik.showStarsCheckBox.isSelected();
			Registration.savedStarOverlayFlag = true;
			TalbeVik.showStarsCheckBox.setSelected(false);
			boolean showStars = TalbeVik.showStarsCheckBox.isSelected();
			// 1. ANALYSE STARS WITHOUT PROPER MOTION
			TalbeVik.cometModeBox.setSelectedIndex(0);
			// The analysis worker listens to its own property changes. analyse starts it, and the
			// loop below waits on the same shared flags as the first wait.
			StarAnalysisWorker worker = new StarAnalysisWorker();
			worker.addPropertyChangeListener(worker);
			worker.analyse(false, true, null, showStars, false);
			while (ImageOpenTask.busy || !StarAnalysisWorker.done || StarAnalysisWorker.pendingCount() != 0) {
				try {
					Thread.sleep(1L);
				} catch (InterruptedException e) {
					cancel(true);
					return null;
				}
			}
			// 2. ANALYSE STARS WITH PROPER MOTION
			TalbeVik.cometModeBox.setSelectedIndex(3);
			StarAnalysisWorker motionWorker = new StarAnalysisWorker();
			motionWorker.addPropertyChangeListener(motionWorker);
			motionWorker.analyse(false, true, null, showStars, false);
			// The wait is the same as after the first pass, so the shot-time dialog only appears
			// once both analyses are done.
			while (ImageOpenTask.busy || !StarAnalysisWorker.done || StarAnalysisWorker.pendingCount() != 0) {
				try {
					Thread.sleep(1L);
				} catch (InterruptedException e) {
					cancel(true);
					return null;
				}
			}
			String title = "Comet/one-star registration: use Time Shot metadata if possible?";
			JTextArea textArea = new JTextArea();
			textArea.setMargin(new Insets(5, 5, 5, 5));
			textArea.setEditable(false);
			textArea.setFont(TalbeVik.consoleFont);
			textArea.setBackground(Color.DARK_GRAY);
			textArea.setForeground(TalbeVik.statusColor);
			// The two texts differ only in their advice. With cometOnly no stars were analysed;
			// otherwise the frames are registered on the stars first and then on the comet.
			if (Registration.cometOnly) {
				textArea.append("Comet/one-star registration: do you want to use Time Shot metadata if possible?"
						+ System.lineSeparator() + System.lineSeparator()
						+ "Time Shot Metadata is most likely stored in your light frames" + System.lineSeparator()
						+ "and has the time of the moment that the image was created." + System.lineSeparator()
						+ System.lineSeparator() + "Star analysis was skipped, so we recommend you to only use this if"
						+ System.lineSeparator() + "you did not dither between the light frames."
						+ System.lineSeparator() + System.lineSeparator()
						+ "Without dithering between the exposures, we are now still able to" + System.lineSeparator()
						+ "determine the comet/star speed and thus improve the registration on the comet nucleus/star centroid.");
			} else {
				textArea.append("Comet/one-star registration: do you want to use Time Shot metadata if possible?"
						+ System.lineSeparator() + System.lineSeparator()
						+ "Time Shot Metadata is most likely stored in your light frames" + System.lineSeparator()
						+ "and has the time of the moment that the image was created." + System.lineSeparator()
						+ System.lineSeparator() + "Star analysis was performed so we highly recommend you to use this"
						+ System.lineSeparator() + "with and without dithering between the light frames."
						+ System.lineSeparator() + System.lineSeparator()
						+ "We will now first register on the stars and then on the comet nucleus,"
						+ System.lineSeparator()
						+ "so we will still be able to determine the comet speed relative to the stars"
						+ System.lineSeparator() + "and thus improve the registration on the comet nucleus.");
			}
			// ask if user wants to use time shot metadata
			int selectedValue = JOptionPane.showConfirmDialog(TalbeVik.mainFrame, textArea, title,
					JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, TalbeVik.dialogIcon);
			// Only Cancel ends the run. Closing the dialog gives CLOSED_OPTION, which matches none
			// of the branches, so useTimeShot keeps whatever value an earlier run left in it.
			if (selectedValue == JOptionPane.CANCEL_OPTION) {
				cancel(true);
			} else if (selectedValue == JOptionPane.YES_OPTION) {
				Registration.useTimeShot = true;
			} else if (selectedValue == JOptionPane.NO_OPTION) {
				Registration.useTimeShot = false;
			}
		}
		// Verify/rematch master calibration frames...
		VerifyCalibrationMastersWorker verifyCalibrationMastersTask = new VerifyCalibrationMastersWorker();
		verifyCalibrationMastersTask.addPropertyChangeListener(verifyCalibrationMastersTask);
		verifyCalibrationMastersTask.execute();
		while (ImageOpenTask.busy || !VerifyCalibrationMastersWorker.finished || !StarAnalysisWorker.done
				|| StarAnalysisWorker.pendingCount() != 0) {
			// Interrupts of the 1 ms sleep are ignored here. The loop ends only through the flags
			// or isCancelled, and the isCancelled exit also cancels the verify task and drops its
			// listener.
			try {
				Thread.sleep(1L);
			} catch (InterruptedException e) {}
			if (isCancelled()) {
				verifyCalibrationMastersTask.removePropertyChangeListener(verifyCalibrationMastersTask);
				verifyCalibrationMastersTask.cancel(true);
				return null;
			}
		}
		boolean verified = false;
		try {
			// get() returns once the worker is done, and its Boolean result is unboxed into
			// verified. Any failure cancels this run, and the listener is removed after the catch
			// blocks on every path.
			verified = verifyCalibrationMastersTask.get();
		} catch (InterruptedException e) {
			cancel(true);
		} catch (ExecutionException e) {
			ErrorReporter.report(e, new String("VerifyCalibrationMasters"));
			cancel(true);
		} catch (CancellationException e) {
			cancel(true);
		}
		verifyCalibrationMastersTask.removePropertyChangeListener(verifyCalibrationMastersTask);
		if (isCancelled()) {
			return null;
		}
		// When verification fails, a rematch worker runs the same way. Its return value is not
		// read: get() is called only so that an exception or cancellation inside it cancels this
		// run.
		if (!verified) {
			ReMatchCalibrationMastersWorker rematchCalibrationMastersTask = new ReMatchCalibrationMastersWorker();
			rematchCalibrationMastersTask.addPropertyChangeListener(rematchCalibrationMastersTask);
			rematchCalibrationMastersTask.execute();
			while (ImageOpenTask.busy || !ReMatchCalibrationMastersWorker.finished || !StarAnalysisWorker.done
					|| StarAnalysisWorker.pendingCount() != 0) {
				try {
					Thread.sleep(1L);
				} catch (InterruptedException e) {}
				if (isCancelled()) {
					rematchCalibrationMastersTask.removePropertyChangeListener(rematchCalibrationMastersTask);
					rematchCalibrationMastersTask.cancel(true);
					return null;
				}
			}
			try {
				rematchCalibrationMastersTask.get();
			} catch (InterruptedException e) {
				cancel(true);
			} catch (ExecutionException e) {
				ErrorReporter.report(e, new String("ReMatchCalibrationMasters"));
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}
			rematchCalibrationMastersTask.removePropertyChangeListener(rematchCalibrationMastersTask);
			if (isCancelled()) {
				return null;
			}
		}
		// The console is cleared only after all waiting and dialogs are over, just before
		// registration itself starts.
		owner.console.clear();
		owner.console.send("writeLineToConsoleString", 0, 0, "4) REGISTER: starting...", null, 0, 0);
		talbeVik.Log.write("4) REGISTER: starting...");
		if (isCancelled()) {
			return null;
		}
		// Integer.MAX_VALUE means no reference yet. The check after reference selection stops the
		// run if it is still set.
		int referenceFrameIndex = Integer.MAX_VALUE; // default is invalid
		// The 3x3 identity is the transform of reference frames and of frames that are not moved.
		// It goes through ArrayUtils.copyMatrix each time before being stored in a transform.
		double[][] identity = new double[3][3];
		identity[0][0] = 1.0;
		identity[1][1] = 1.0;
		identity[2][2] = 1.0;
		Object[][][] mainTaskRegistrationResults = null;
		// For the rest of the run the worker reads the file, checkbox and metadata tables through
		// these ArrayUtils.copy results. All three are indexed by the same row.
		Object[][] tabledata = ArrayUtils.copy(MainFrame.fileTable);
		Object[][] checkboxdata = ArrayUtils.copy(MainFrame.checkboxTable);
		Object[][] metadata = ArrayUtils.copy(MainFrame.metadataTable);
		// (1) ---------------- set Reference frame / switch reference frame ------------
		// channel, (instrument), pixelcount
		ArrayList<Object[]> instrumentSizes = new ArrayList<>();
		if (MainFrame.instrumentTable != null) {
			for (int i = 0; i < tabledata.length; i++) {
				if ((Boolean) checkboxdata[i][6]) {
					String file = ((File) tabledata[i][2]).toString();
					String channel = (String) tabledata[i][12];
					int[] dims = (int[]) tabledata[i][14];
					// The cast to long happens before the multiplication, so large frames cannot
					// overflow int: 50000 x 50000 is 2.5e9, which is above Integer.MAX_VALUE.
					long pixelCount = (long) dims[0] * dims[1];
					// concatenate metadata key words and values with spaces
					String instrument = "";
					for (int j = 0; j < metadata.length; j++) {
						if (file.equals(((File) metadata[j][0]).toString()) && metadata[j][1] != null) {
							String[] keywordsAndValues = (String[]) metadata[j][1];
							for (int k = 0; k < keywordsAndValues.length; k++) {
								instrument = instrument + " " + keywordsAndValues[k];
							}
						}
					}
					// A group already present is skipped, so each combination of channel,
					// instrument and size appears once. Entries keep the order in which they first
					// appear.
					boolean hit = false;
					for (int k = 0; k < instrumentSizes.size(); k++) {
						Object[] channelInstrumentSize = instrumentSizes.get(k);
						String chan = (String) channelInstrumentSize[0];
						String inst = (String) channelInstrumentSize[1];
						Long pxcnt = (Long) channelInstrumentSize[2];
						if (channel.equals(chan) && pixelCount == pxcnt.longValue() && instrument.equals(inst)) {
							hit = true;
							break;
						}
					}
					if (!hit) {
						Object[] instrumentSize = new Object[3];
						instrumentSize[0] = channel;
						instrumentSize[1] = instrument;
						instrumentSize[2] = pixelCount;
						instrumentSizes.add(instrumentSize);
					}
				}
			}
		} else {
			// Without an instrument table a group is only channel and pixel count, and the Long
			// sits at index 1 instead of 2. Every later reader uses the index that matches the
			// layout in use.
			for (int i = 0; i < tabledata.length; i++) {
				if ((Boolean) checkboxdata[i][6]) {
					String channel = (String) tabledata[i][12];
					int[] dims = (int[]) tabledata[i][14];
					long pixelCount = (long) dims[0] * dims[1];
					boolean hit = false;
					for (int k = 0; k < instrumentSizes.size(); k++) {
						Object[] channelSize = instrumentSizes.get(k);
						String chan = (String) channelSize[0];
						Long pxcnt = (Long) channelSize[1];
						if (channel.equals(chan) && pixelCount == pxcnt.longValue()) {
							hit = true;
							break;
						}
					}
					if (!hit) {
						Object[] instrumentSize = new Object[2];
						instrumentSize[0] = channel;
						instrumentSize[1] = pixelCount;
						instrumentSizes.add(instrumentSize);
					}
				}
			}
		}
		boolean referenceFrameFound = false;
		// A frame the user marked, whose column 10 contains " REF", wins over the automatic
		// choice. The first marked selected row is taken.
		for (int i = 0; i < tabledata.length; i++) {
			if ((Boolean) checkboxdata[i][6]) {
				if (isCancelled()) {
					return null;
				}
				if (((String) tabledata[i][10]).contains(" REF")) {
					referenceFrameIndex = i;
					referenceFrameFound = true;
					MainFrame.referenceFile = (File) tabledata[i][2];
					talbeVik.Log.write("4) REGISTER: reference frame found: " + ((File) tabledata[i][2]).getName());
					owner.console.send("writeLineToConsoleString", 0, 0,
							"4) REGISTER: reference frame found: " + ((File) tabledata[i][2]).getName(), null, 0, 0);
					break;
				}
			}
		}
		// The automatic choice uses the star analysis weight in checkbox column 1 to pick a frame
		// inside the chosen group.
		if (!referenceFrameFound) {
			// No reference frame found: select the best light frame of the largest instrument
			if (MainFrame.instrumentTable != null) {
				if (instrumentSizes.size() > 0) {
					String refChannel = null;
					String refInstrument = null;
					long largestPixelcount = 0L;
					// Strict > keeps the first group on ties, so of two 24 MP groups the one added
					// first sets refChannel. refInstrument may still be replaced below by a
					// preferred instrument of the same size.
					for (int k = 0; k < instrumentSizes.size(); k++) {
						Object[] instrumentSize = instrumentSizes.get(k);
						long pixelCount = (Long) instrumentSize[2];
						if (pixelCount > largestPixelcount) {
							refChannel = (String) instrumentSize[0];
							refInstrument = (String) instrumentSize[1];
							largestPixelcount = pixelCount;
						}
					}
					// The instrument texts of all groups that share the largest pixel count become
					// the candidates for the name preference.
					ArrayList<String> sizeInstruments = new ArrayList<>();
					for (int k = 0; k < instrumentSizes.size(); k++) {
						Object[] instrumentSize = instrumentSizes.get(k);
						if (((Long) instrumentSize[2]).longValue() == largestPixelcount) {
							sizeInstruments.add((String) instrumentSize[1]);
						}
					}
					// prefer luminance, then green, then hydrogen alpha
					boolean luminanceFound = false;
					// The first candidate whose text contains channelNames[0] or "lum", or whose
					// trimmed text is "l", is taken. For example, " L" trims and lowercases to "l"
					// and matches.
					for (int k = 0; k < sizeInstruments.size(); k++) {
						String instrument = sizeInstruments.get(k);
						if (instrument.toLowerCase().contains(MainFrame.channelNames[0].toLowerCase())
								|| instrument.toLowerCase().contains("lum") || instrument.trim().toLowerCase().equals("l")) {
							refInstrument = instrument;
							luminanceFound = true;
							break;
						}
					}
					// Green is tried only when no luminance name matched, using channelNames[2],
					// "gr" or a bare "g".
					if (!luminanceFound) {
						for (int k = 0; k < sizeInstruments.size(); k++) {
							String instrument = sizeInstruments.get(k);
							if (instrument.toLowerCase().contains(MainFrame.channelNames[2].toLowerCase())
									|| instrument.toLowerCase().contains("gr") || instrument.trim().toLowerCase().equals("g")) {
								refInstrument = instrument;
								luminanceFound = true;
								break;
							}
						}
					}
					// Hydrogen alpha comes last, matched by channelNames[4] and several spellings.
					// When nothing matches at all, refInstrument stays the one taken from the
					// largest group.
					if (!luminanceFound) {
						for (int k = 0; k < sizeInstruments.size(); k++) {
							String instrument = sizeInstruments.get(k);
							if (instrument.toLowerCase().contains(MainFrame.channelNames[4].toLowerCase())
									|| instrument.toLowerCase().contains("h-alpha") || instrument.toLowerCase().contains("h a")
									|| instrument.toLowerCase().contains("h-a") || instrument.toLowerCase().contains("hydrogen-alfa")
									| instrument.toLowerCase().contains("hydrogen-a")
									| instrument.toLowerCase().contains("hydrogen alpha")
									| instrument.toLowerCase().contains("hydrogen alfa")
									| instrument.toLowerCase().contains("hydrogen a")) {
								refInstrument = instrument;
								break;
							}
						}
					}
					if (refChannel != null && refInstrument != null) {
						// brightest starts at 0, so only a frame with a weight above 0 can become
						// the reference. referenceIndex stays 999999 when no frame qualifies.
						float normalizedWeight = -1.0F;
						float brightest = 0.0F;
						int referenceIndex = 999999;
						// The weight is read only for selected light frames whose channel, pixel
						// count and instrument text all equal the chosen group. The highest weight
						// wins, and strict > keeps the first of equal weights.
						for (int i = 0; i < tabledata.length; i++) {
							if (((String) tabledata[i][1]).contains(TalbeVik.frameTypes[0])) {
								if ((Boolean) checkboxdata[i][6]) {
									String channel = (String) tabledata[i][12];
									String file = ((File) tabledata[i][2]).toString();
									int[] dims = (int[]) tabledata[i][14];
									long pixelCount = (long) dims[0] * dims[1];
									String instrument = "";
									for (int j = 0; j < metadata.length; j++) {
										if (file.equals(((File) metadata[j][0]).toString()) && metadata[j][1] != null) {
											String[] keywordsAndValues = (String[]) metadata[j][1];
											for (int k = 0; k < keywordsAndValues.length; k++) {
												instrument = instrument + " " + keywordsAndValues[k];
											}
										}
									}
									if (channel.equals(refChannel) && pixelCount == largestPixelcount && instrument.equals(refInstrument)) {
										normalizedWeight = (Float) checkboxdata[i][1];
									} else {
										normalizedWeight = -1.0F;
									}
								} else {
									normalizedWeight = -1.0F;
								}
							}
							if (normalizedWeight > brightest) {
								brightest = normalizedWeight;
								referenceIndex = i;
							}
						}
						// 999999 is the value for no candidate. The message reports the chosen
						// group and frame, with the size rounded to megapixels: 6000 x 4000 is
						// 24000000 pixels, shown as 24.
						if (referenceIndex != 999999) {
							referenceFrameIndex = referenceIndex;
							MainFrame.referenceFile = (File) tabledata[referenceFrameIndex][2];
							String message = "4) REGISTER: setting a new reference frame: from channel " + refChannel
									+ System.lineSeparator()
									+ "4) REGISTER: setting a new reference frame: from pixelcount "
									+ Math.round(largestPixelcount / 1E06) + " megapixels" + System.lineSeparator()
									+ "4) REGISTER: setting a new reference frame: from instrument " + refInstrument
									+ System.lineSeparator()
									+ "4) REGISTER: setting a new reference frame: based on star analysis results: "
									+ ((File) tabledata[referenceFrameIndex][2]).getName();
							talbeVik.Log.write(message);
							owner.console.send("writeLineToConsoleString", 0, 0, message, null, 0, 0);
						} else {
							// When no frame of the chosen group qualifies, the run is cancelled
							// and ends here.
							talbeVik.Log.write("4) REGISTER: stopping due to a fatal error, APP can't find any suitable frame to be used as a reference frame");
							owner.console.send("writeLineToConsoleString", 0, 0,
									"4) REGISTER: stopping due to a fatal error, APP can't find any suitable frame to be used as a reference frame",
									null, 0, 0);
							cancel(true);
							if (isCancelled()) {
								return null;
							}
						}
					}
				}
			} else if (instrumentSizes.size() > 0) {
				// we have no metadata, only pixelcounts
				String refChannel = null;
				long largestPixelcount = 0L;
				for (int k = 0; k < instrumentSizes.size(); k++) {
					Object[] instrumentSize = instrumentSizes.get(k);
					long pixelCount = (Long) instrumentSize[1];
					if (pixelCount > largestPixelcount) {
						refChannel = (String) instrumentSize[0];
						largestPixelcount = pixelCount;
					}
				}
				if (refChannel != null) {
					float normalizedWeight = -1.0F;
					float brightest = 0.0F;
					int referenceIndex = 999999;
					for (int i = 0; i < tabledata.length; i++) {
						if (((String) tabledata[i][1]).contains(TalbeVik.frameTypes[0])) {
							if ((Boolean) checkboxdata[i][6]) {
								String channel = (String) tabledata[i][12];
								int[] dims = (int[]) tabledata[i][14];
								long pixelCount = (long) dims[0] * dims[1];
								if (channel.equals(refChannel) && pixelCount == largestPixelcount) {
									normalizedWeight = (Float) checkboxdata[i][1];
								} else {
									normalizedWeight = -1.0F;
								}
							} else {
								normalizedWeight = -1.0F;
							}
						}
						if (normalizedWeight > brightest) {
							brightest = normalizedWeight;
							referenceIndex = i;
						}
					}
					if (referenceIndex != 999999) {
						referenceFrameIndex = referenceIndex;
						MainFrame.referenceFile = (File) tabledata[referenceFrameIndex][2];
						String message = "4) REGISTER: setting a new reference frame: from channel " + refChannel
								+ System.lineSeparator()
								+ "4) REGISTER: setting a new reference frame: from pixelcount " + Math.round(largestPixelcount / 1E06)
								+ " megapixels" + System.lineSeparator()
								+ "4) REGISTER: setting a new reference frame: based on star analysis results: "
								+ ((File) tabledata[referenceFrameIndex][2]).getName();
						talbeVik.Log.write(message);
						owner.console.send("writeLineToConsoleString", 0, 0, message, null, 0, 0);
					} else {
						talbeVik.Log.write("4) REGISTER: stopping due to a fatal error, APP can't find any suitable frame to be used as a reference frame");
						owner.console.send("writeLineToConsoleString", 0, 0,
								"4) REGISTER: stopping due to a fatal error, APP can't find any suitable frame to be used as a reference frame",
								null, 0, 0);
						cancel(true);
						if (isCancelled()) {
							return null;
						}
					}
				}
			}
		}
		// Without a selected frame of a known size there is no reference and nothing to register.
		if (referenceFrameIndex == Integer.MAX_VALUE) {
			talbeVik.Log.write("4) REGISTER: stopping, no selected frame can be used as a reference frame");
			owner.console.send("writeLineToConsoleString", 0, 0, "4) REGISTER: stopping, no selected frame can be used as a reference frame",
					null, 0, 0);
			cancel(true);
			return null;
		}
		// The comet detection further down moves these frames, by shifting each identity transform
		// by the frame's comet offset.
		if (Registration.cometOnly && owner.registrationMode.contentEquals(TalbeVik.registrationModes[2])) {
			// comet mode without stars: identity registration for all selected frames
			mainTaskRegistrationResults = new Object[tabledata.length][1][16];
			owner.console.send("writeLineToConsoleString", 0, 0,
					"4) REGISTER: starting comet registration mode (without stars)...", null, 0, 0);
			owner.console.status("4) REGISTER: comet registration mode (without stars)");
			talbeVik.Log.write("4) REGISTER: comet registration mode (without stars)");
			// The reference width and height come from checkbox columns 4 and 5. They become slots
			// 1 and 2 of every transform below.
			int lightRefX = (Integer) checkboxdata[referenceFrameIndex][4];
			int lightRefY = (Integer) checkboxdata[referenceFrameIndex][5];
			// The first pass sets the status slots and moves progress from 5 to 40. A selected row
			// gets null point slots and the reference file in slot 15; an unselected row gets the
			// not-registered markers "-", "N/A" and false.
			for (int j = 0; j < tabledata.length; j++) {
				if ((Boolean) checkboxdata[j][6]) {
					mainTaskRegistrationResults[j][0][0] = null;
					mainTaskRegistrationResults[j][0][1] = null;
					if (j == referenceFrameIndex) {
						mainTaskRegistrationResults[j][0][2] = "referenceFrameString";
					} else {
						mainTaskRegistrationResults[j][0][2] = "registerFrameString";
					}
					mainTaskRegistrationResults[j][0][3] = tabledata[j][2];
					mainTaskRegistrationResults[j][0][4] = true;
					mainTaskRegistrationResults[j][0][5] = null;
					mainTaskRegistrationResults[j][0][15] = tabledata[referenceFrameIndex][2]; // reference frame
				} else {
					mainTaskRegistrationResults[j][0][0] = "-";
					mainTaskRegistrationResults[j][0][1] = "-";
					mainTaskRegistrationResults[j][0][2] = "notRegisteredString";
					mainTaskRegistrationResults[j][0][3] = new File("");
					mainTaskRegistrationResults[j][0][4] = false;
					mainTaskRegistrationResults[j][0][5] = "N/A";
				}
				if (isCancelled()) {
					return null;
				}
				// Progress for row j is 5 + 35 * (j + 1) / rows. With 10 rows, row 0 gives 8.5,
				// shown as 8, and the last row gives 40.
				setProgress(Math.min((int) (5.0 + 35.0 * ((j + 1.0) / tabledata.length)), 100));
			}
			// The second pass gives each registered selected row two identity transforms at the
			// reference size, with error and match count 0. It moves progress from 40 to 95.
			for (int j = 0; j < tabledata.length; j++) {
				if ((Boolean) checkboxdata[j][6]) {
					if ((Boolean) mainTaskRegistrationResults[j][0][4]) {
						talbeVik.Log.write("4) REGISTER: setting 3x3 identity matrix as registration parameters for frame "
								+ ((File) tabledata[j][2]).getName());
						owner.console.send("writeLineToConsoleString", 0, 0,
								"4) REGISTER: setting 3x3 identity matrix as registration parameters for frame "
								+ ((File) tabledata[j][2]).getName(), null, 0, 0);
						if (isCancelled()) {
							return null;
						}
						// Two separate arrays are filled for the forward and inverse directions,
						// even though both hold the identity here.
						Object[] transform1 = new Object[16];
						Object[] transform2 = new Object[16];
						transform1[0] = "projective";
						transform1[1] = lightRefX;
						transform1[2] = lightRefY;
						transform1[4] = ArrayUtils.copyMatrix(identity);
						transform2[0] = "projective";
						transform2[1] = lightRefX;
						transform2[2] = lightRefY;
						transform2[4] = ArrayUtils.copyMatrix(identity);
						mainTaskRegistrationResults[j][0][8] = transform1;
						mainTaskRegistrationResults[j][0][9] = transform2;
						mainTaskRegistrationResults[j][0][5] = null;
						mainTaskRegistrationResults[j][0][10] = 0;
						mainTaskRegistrationResults[j][0][11] = 0;
					} else {
						mainTaskRegistrationResults[j][0][0] = "-";
						mainTaskRegistrationResults[j][0][1] = "-";
						mainTaskRegistrationResults[j][0][2] = "notRegisteredString";
						mainTaskRegistrationResults[j][0][3] = new File("");
						mainTaskRegistrationResults[j][0][4] = false;
						mainTaskRegistrationResults[j][0][5] = "N/A";
					}
				}
				if (isCancelled()) {
					return null;
				}
				setProgress(Math.min((int) (40.0 + 55.0 * ((j + 1.0) / tabledata.length)), 100));
			}
		}
		// Each branch below sets these, and the quality score step at the end uses them for the
		// reference area.
		int referenceWidth = 0;
		int referenceHeight = 0;
		// Modes 0 and 2 with star data share this path. Frames are registered two-view against one
		// reference, and the whole pass is repeated with another reference if the user accepts a
		// retry.
		if (!Registration.cometOnly && (owner.registrationMode.equals(TalbeVik.registrationModes[0])
				|| owner.registrationMode.equals(TalbeVik.registrationModes[2]))) {
			// The attempt with the most registered frames is kept. bestRegisteredCount starts at
			// -1, so the first attempt is always stored.
			int bestReferenceIndex = referenceFrameIndex;
			int bestRegisteredCount = -1;
			Object[][][] bestResults = null;
			boolean retry = true;
			while (retry) {
				// the instrument of the current reference frame is used now, remove it from the candidates
				if (MainFrame.instrumentTable != null) {
					String refChannel = (String) tabledata[referenceFrameIndex][12];
					String refFile = ((File) tabledata[referenceFrameIndex][2]).toString();
					int[] dims = (int[]) tabledata[referenceFrameIndex][14];
					long refPixelCount = (long) dims[0] * dims[1];
					String refInstrument = "";
					for (int j = 0; j < metadata.length; j++) {
						if (refFile.equals(((File) metadata[j][0]).toString()) && metadata[j][1] != null) {
							String[] keywordsAndValues = (String[]) metadata[j][1];
							for (int k = 0; k < keywordsAndValues.length; k++) {
								refInstrument = refInstrument + " " + keywordsAndValues[k];
							}
						}
					}
					for (int k = 0; k < instrumentSizes.size(); k++) {
						Object[] channelInstrumentSize = instrumentSizes.get(k);
						String chan = (String) channelInstrumentSize[0];
						String inst = (String) channelInstrumentSize[1];
						long pxcnt = (Long) channelInstrumentSize[2];
						if (refChannel.equals(chan) && refPixelCount == pxcnt && refInstrument.equals(inst)) {
							instrumentSizes.remove(k);
							break;
						}
					}
				} else {
					String refChannel = (String) tabledata[referenceFrameIndex][12];
					int[] dims = (int[]) tabledata[referenceFrameIndex][14];
					long refPixelCount = (long) dims[0] * dims[1];
					for (int k = 0; k < instrumentSizes.size(); k++) {
						Object[] channelSize = instrumentSizes.get(k);
						String chan = (String) channelSize[0];
						long pxcnt = (Long) channelSize[1];
						if (refChannel.equals(chan) && refPixelCount == pxcnt) {
							instrumentSizes.remove(k);
							break;
						}
					}
				}
				// Each attempt starts with fresh arrays, so a failed attempt's rows survive only
				// through bestResults.
				mainTaskRegistrationResults = new Object[tabledata.length][1][16];
				// resultsTwoViewPass[i][j] holds the registration of row j to row i. In this mode
				// only the reference's row i is filled.
				Object[][][][] resultsTwoViewPass = new Object[tabledata.length][tabledata.length][1][];
				double[][] coefficients = new double[tabledata.length][];
				double[][][] distortionMatrices = new double[tabledata.length][][];
				boolean allRegistered = true;
				if (owner.registrationMode.equals(TalbeVik.registrationModes[0])) {
					talbeVik.Log.write("4) REGISTER: starting normal registration mode");
					owner.console.send("writeLineToConsoleString", 0, 0, "4) REGISTER: starting normal registration mode...",
							null, 0, 0);
				} else if (owner.registrationMode.equals(TalbeVik.registrationModes[2])) {
					talbeVik.Log.write("4) REGISTER: starting comet registration mode");
					owner.console.send("writeLineToConsoleString", 0, 0, "4) REGISTER: starting comet registration mode...",
							null, 0, 0);
				}
				// (2) ---------------- create reference pattern ------------
				owner.console.status("4) REGISTER: normal registration: creating reference pattern recognition descriptors...");
				referenceWidth = (Integer) checkboxdata[referenceFrameIndex][4];
				referenceHeight = (Integer) checkboxdata[referenceFrameIndex][5];
				if (isCancelled()) {
					return null;
				}
				setProgress(Math.min(5, 100));
				// Reference points come from entries 1 and 2 of each star in checkbox column 3,
				// taken as x and y.
				float[][] pt = (float[][]) checkboxdata[referenceFrameIndex][3];
				float[][] ref = new float[pt.length][2];
				for (int k = 0; k < pt.length; k++) {
					ref[k][0] = pt[k][1];
					ref[k][1] = pt[k][2];
				}
				// The reference row registers to itself: both point slots hold the same list and
				// slot 5 shows "ref".
				mainTaskRegistrationResults[referenceFrameIndex][0][0] = ref; // matched
				mainTaskRegistrationResults[referenceFrameIndex][0][1] = ref; // unmatched
				mainTaskRegistrationResults[referenceFrameIndex][0][2] = "referenceFrameString";
				mainTaskRegistrationResults[referenceFrameIndex][0][3] = tabledata[referenceFrameIndex][2];
				mainTaskRegistrationResults[referenceFrameIndex][0][4] = true;
				mainTaskRegistrationResults[referenceFrameIndex][0][5] = "ref";
				String referenceChannel = (String) tabledata[referenceFrameIndex][12];
				String referenceName = ((File) tabledata[referenceFrameIndex][2]).getName();
				// A RegistrationTask with true as its second argument and no descriptors builds
				// pattern descriptors from the reference stars. Its result is handed to every
				// two-view task below.
				RegistrationTask referenceTask = new RegistrationTask(checkboxdata[referenceFrameIndex], true, null,
						owner.distortionCorrection, owner.multipleView, owner.precomputedDistortion, owner.distortionCoefficients,
						owner.normalRegistration, referenceChannel, null, owner.sensitivity, owner.threshold.floatValue(),
						owner.minStars, owner.maxStars, referenceName);
				// Each helper task listens to its own property changes, and the listener is
				// removed once its result has been read.
				referenceTask.addPropertyChangeListener(referenceTask);
				TalbeVik.workerPool.submit(referenceTask);
				while (!referenceTask.isDone()) {
					// Progress maps the task's 0 to 100 onto 5 to 9: task progress 50 gives 50 *
					// 0.04 + 5 = 7.
					setProgress(Math.min((int) (referenceTask.getProgress() * 0.04 + 5.0), 100));
					try {
						Thread.sleep(1L);
					} catch (InterruptedException e) {
						cancel(true);
					}
					// The console's stop request is checked on every poll. A stop pressed during a
					// long task cancels this worker and the task, then returns.
					if (owner.console.stopRequested()) {
						cancel(true);
					}
					if (isCancelled()) {
						referenceTask.removePropertyChangeListener(referenceTask);
						referenceTask.cancel(true);
						return null;
					}
				}
				if (isCancelled()) {
					return null;
				}
				// On any failure the descriptors stay null and cancel(true) is called, so the
				// check after the catch blocks returns before they are used.
				Object[] referenceDescriptors = null;
				try {
					referenceDescriptors = referenceTask.get();
					talbeVik.Log.write("4) REGISTER: created pattern recognition descriptors of the reference frame");
					owner.console.send("writeLineToConsoleString", 0, 0,
							"4) REGISTER: created pattern recognition descriptors of the reference frame", null, 0, 0);
				} catch (InterruptedException e) {
					talbeVik.Log.write("4) REGISTER: creation of reference pattern recognition descriptors was interrrupted");
					cancel(true);
				} catch (ExecutionException e) {
					talbeVik.Log.write("4) REGISTER: creation of reference pattern recognition descriptors encountered an execution exception");
					ErrorReporter.report(e, new String("RegistrationTask"));
					cancel(true);
				} catch (CancellationException e) {
					cancel(true);
					talbeVik.Log.write("4) REGISTER: creation of reference pattern recognition descriptors was cancelled");
				}
				referenceTask.removePropertyChangeListener(referenceTask);
				if (isCancelled()) {
					return null;
				}
				setProgress(Math.min(10, 100));
				// (3) START ALL 2-VIEW PROCESSES
				owner.console.status("4) REGISTER: normal registration: creating 2-view registration tasks...");
				// Tasks are indexed by table row, so each result lands in its frame's row. Rows
				// not submitted, including the reference, stay null.
				RegistrationTask[] twoViewProcessingRunnables = new RegistrationTask[tabledata.length];
				int pass = 0;
				for (int j = 0; j < tabledata.length; j++) {
					if (j != referenceFrameIndex) {
						if (isCancelled()) {
							return null;
						}
						// A frame is registered only when both checkbox column 6 and file table
						// column 0 are true. The same pair of flags decides which rows are waited
						// on below.
						if ((Boolean) checkboxdata[j][6] && (Boolean) tabledata[j][0]) {
							if (isCancelled()) {
								return null;
							}
							String name = ((File) tabledata[j][2]).getName();
							String channel = (String) tabledata[j][12];
							twoViewProcessingRunnables[j] = new RegistrationTask(checkboxdata[j], false, referenceDescriptors,
									owner.distortionCorrection, owner.multipleView, owner.precomputedDistortion,
									owner.distortionCoefficients, owner.normalRegistration, referenceChannel, channel,
									owner.sensitivity, owner.threshold.floatValue(), owner.minStars, owner.maxStars, name);
							// pass counts the submitted tasks and becomes frameProcessCount, used
							// in the completion messages and in the retry dialog.
							pass++;
							TalbeVik.workerPool.submit(twoViewProcessingRunnables[j]);
						}
					}
				}
				int frameProcessCount = pass;
				talbeVik.Log.write("4) REGISTER: " + frameProcessCount + " 2-View registration tasks are created");
				owner.console.send("writeLineToConsoleString", 0, 0,
						"4) REGISTER: " + frameProcessCount + " 2-View registration tasks are created", null, 0, 0);
				owner.console.status("4) REGISTER: normal registration: calculating 2-view registration tasks...");
				int completedCount = 0;
				// Results are collected in row order. The tasks run in parallel on the worker
				// pool, so a later task may finish before the one being awaited.
				for (int j = 0; j < tabledata.length; j++) {
					if (isCancelled()) {
						for (int k = 0; k < twoViewProcessingRunnables.length; k++) {
							if (twoViewProcessingRunnables[k] != null) {
								twoViewProcessingRunnables[k].cancel(true);
								twoViewProcessingRunnables[k] = null;
							}
						}
						return null;
					}
					if ((Boolean) checkboxdata[j][6] && (Boolean) tabledata[j][0]) {
						if (isCancelled()) {
							for (int k = 0; k < twoViewProcessingRunnables.length; k++) {
								if (twoViewProcessingRunnables[k] != null) {
									twoViewProcessingRunnables[k].cancel(true);
									twoViewProcessingRunnables[k] = null;
								}
							}
							return null;
						}
						if (j != referenceFrameIndex) {
							// Progress is 10 + 45 * j / rows plus a share of the awaited task's
							// progress. With 10 rows, row 4 and task progress 50 give 10 + 18 + 50
							// * 0.1 * 0.45 = 30.25, shown as 30.
							while (!twoViewProcessingRunnables[j].isDone()) {
								setProgress(Math.min((int) (twoViewProcessingRunnables[j].getProgress() * (1.0 / tabledata.length) * 0.45
										+ j * 45.0 / tabledata.length + 10.0), 100));
								try {
									Thread.sleep(1L);
								} catch (InterruptedException e) {
									cancel(true);
								}
								if (owner.console.stopRequested()) {
									cancel(true);
								}
								// Cancelling stops every task still held, not only the awaited
								// one, before returning.
								if (isCancelled()) {
									for (int k = 0; k < twoViewProcessingRunnables.length; k++) {
										if (twoViewProcessingRunnables[k] != null) {
											twoViewProcessingRunnables[k].cancel(true);
											twoViewProcessingRunnables[k] = null;
										}
									}
									return null;
								}
							}
							if (isCancelled()) {
								for (int k = 0; k < twoViewProcessingRunnables.length; k++) {
									if (twoViewProcessingRunnables[k] != null) {
										twoViewProcessingRunnables[k].cancel(true);
										twoViewProcessingRunnables[k] = null;
									}
								}
								return null;
							}
							try {
								// A successful get replaces the whole result row with the task's
								// array. A failure writes the not-registered markers into the
								// existing row, and the loop goes on with the next frame.
								mainTaskRegistrationResults[j][0] = twoViewProcessingRunnables[j].get();
								talbeVik.Log.write("4) REGISTER: 2-View registration results of frame "
										+ ((File) tabledata[j][2]).getName() + " received");
								owner.console.send("writeLineToConsoleString", 0, 0,
										"4) REGISTER: 2-View registration results of frame "
										+ ((File) tabledata[j][2]).getName() + " received", null, 0, 0);
							} catch (InterruptedException e) {
								talbeVik.Log.write("4) REGISTER: 2-View registration of frame "
										+ ((File) tabledata[j][2]).getName() + " was interrupted");
								owner.console.send("writeLineToConsoleString", 0, 0,
										"4) REGISTER: 2-View registration of frame " + ((File) tabledata[j][2]).getName()
										+ " was interrupted", null, 0, 0);
								mainTaskRegistrationResults[j][0][0] = "-";
								mainTaskRegistrationResults[j][0][1] = "-";
								mainTaskRegistrationResults[j][0][2] = "notRegisteredString";
								mainTaskRegistrationResults[j][0][3] = new File("");
								mainTaskRegistrationResults[j][0][4] = false;
								mainTaskRegistrationResults[j][0][5] = "N/A";
							} catch (ExecutionException e) {
								talbeVik.Log.write("4) REGISTER: 2-View registration of frame "
										+ ((File) tabledata[j][2]).getName() + " encountered an execution exception");
								owner.console.send("writeLineToConsoleString", 0, 0,
										"4) REGISTER: 2-View registration of frame " + ((File) tabledata[j][2]).getName()
										+ " encountered an execution exception", null, 0, 0);
								ErrorReporter.report(e, new String("RegistrationTask"));
								mainTaskRegistrationResults[j][0][0] = "-";
								mainTaskRegistrationResults[j][0][1] = "-";
								mainTaskRegistrationResults[j][0][2] = "notRegisteredString";
								mainTaskRegistrationResults[j][0][3] = new File("");
								mainTaskRegistrationResults[j][0][4] = false;
								mainTaskRegistrationResults[j][0][5] = "N/A";
							} catch (CancellationException e) {
								talbeVik.Log.write("4) REGISTER: 2-View registration of frame "
										+ ((File) tabledata[j][2]).getName() + " was cancelled");
								owner.console.send("writeLineToConsoleString", 0, 0,
										"4) REGISTER: 2-View registration of frame " + ((File) tabledata[j][2]).getName()
										+ " was cancelled", null, 0, 0);
								mainTaskRegistrationResults[j][0][0] = "-";
								mainTaskRegistrationResults[j][0][1] = "-";
								mainTaskRegistrationResults[j][0][2] = "notRegisteredString";
								mainTaskRegistrationResults[j][0][3] = new File("");
								mainTaskRegistrationResults[j][0][4] = false;
								mainTaskRegistrationResults[j][0][5] = "N/A";
							}
							// The slot is cleared so the final cleanup loop does not cancel a task
							// whose result was already collected.
							twoViewProcessingRunnables[j] = null;
							if (isCancelled()) {
								for (int k = 0; k < twoViewProcessingRunnables.length; k++) {
									if (twoViewProcessingRunnables[k] != null) {
										twoViewProcessingRunnables[k].cancel(true);
										twoViewProcessingRunnables[k] = null;
									}
								}
								return null;
							}
							completedCount++;
							talbeVik.Log.write("4) REGISTER: completed " + completedCount + " of " + frameProcessCount
									+ "  2-View registration tasks ");
							owner.console.send("writeLineToConsoleString", 0, 0,
									"4) REGISTER: completed " + completedCount + " of " + frameProcessCount + "  2-View registration tasks ",
									null, 0, 0);
						}
					} else {
						// Every row that was not registered gets the not-registered markers, but
						// only light frames are reported as unregistrable.
						if (((String) tabledata[j][1]).contains(TalbeVik.frameTypes[0])) {
							// broken light frame
							talbeVik.Log.write("4) REGISTER: frame " + ((File) tabledata[j][2]).getName() + " of type "
									+ (String) tabledata[j][1] + " can't be registered");
							owner.console.send("writeLineToConsoleString", 0, 0,
									"4) REGISTER: frame " + ((File) tabledata[j][2]).getName() + " of type "
									+ (String) tabledata[j][1] + " can't be registered", null, 0, 0);
						}
						mainTaskRegistrationResults[j][0][0] = "-";
						mainTaskRegistrationResults[j][0][1] = "-";
						mainTaskRegistrationResults[j][0][2] = "notRegisteredString";
						mainTaskRegistrationResults[j][0][3] = new File("");
						mainTaskRegistrationResults[j][0][4] = false;
						mainTaskRegistrationResults[j][0][5] = "N/A";
					}
					// file path:
					mainTaskRegistrationResults[j][0][3] = tabledata[j][2];
					if (isCancelled()) {
						for (int k = 0; k < twoViewProcessingRunnables.length; k++) {
							if (twoViewProcessingRunnables[k] != null) {
								twoViewProcessingRunnables[k].cancel(true);
								twoViewProcessingRunnables[k] = null;
							}
						}
						return null;
					}
				}
				// Normally every slot is already null by now; this cancels any task left behind.
				for (int k = 0; k < twoViewProcessingRunnables.length; k++) {
					if (twoViewProcessingRunnables[k] != null) {
						twoViewProcessingRunnables[k].cancel(true);
						twoViewProcessingRunnables[k] = null;
					}
				}
				talbeVik.Log.write("4) REGISTER: normal registration: received all 2-view registration results...");
				if (isCancelled()) {
					return null;
				}
				setProgress(Math.min(55, 100));
				// (4) TWO VIEW PROCESSES COMPLETED, COLLECT THEIR RESULTS
				owner.console.status("4) REGISTER: normal registration: collecting 2-view registration results...");
				owner.console.send("writeLineToConsoleString", 0, 0,
						"4) REGISTER: normal registration: collecting 2-view registration results...", null, 0, 0);
				// reference frame, registered frame and number of matched points per frame
				int[][] registrationInfo = new int[tabledata.length][3];
				for (int frame = 0; frame < tabledata.length; frame++) {
					if (frame == referenceFrameIndex) {
						registrationInfo[frame][0] = frame;
						registrationInfo[frame][1] = frame;
						registrationInfo[frame][2] = 0;
						mainTaskRegistrationResults[frame][0][15] = tabledata[referenceFrameIndex][2]; // reference frame
						resultsTwoViewPass[frame][frame] = mainTaskRegistrationResults[frame];
					} else {
						if (isCancelled()) {
							return null;
						}
						if ((Boolean) checkboxdata[frame][6]) {
							if ((Boolean) mainTaskRegistrationResults[frame][0][4]) {
								registrationInfo[frame][0] = referenceFrameIndex;
								registrationInfo[frame][1] = frame;
								// The match count is the number of entries in slot 0, which must
								// be a double[][] for registered rows.
								registrationInfo[frame][2] = ((double[][]) mainTaskRegistrationResults[frame][0][0]).length;
								mainTaskRegistrationResults[frame][0][15] = tabledata[referenceFrameIndex][2]; // reference frame
								resultsTwoViewPass[referenceFrameIndex][frame] = mainTaskRegistrationResults[frame];
							} else {
								// An unregistered row gets a fresh not-registered array in
								// resultsTwoViewPass, sized like row 0's result, which is 16
								// slots.
								resultsTwoViewPass[referenceFrameIndex][frame][0] = new Object[mainTaskRegistrationResults[0][0].length];
								resultsTwoViewPass[referenceFrameIndex][frame][0][0] = "-";
								resultsTwoViewPass[referenceFrameIndex][frame][0][1] = "-";
								resultsTwoViewPass[referenceFrameIndex][frame][0][2] = "notRegisteredString";
								resultsTwoViewPass[referenceFrameIndex][frame][0][3] = new File("");
								resultsTwoViewPass[referenceFrameIndex][frame][0][4] = false;
								resultsTwoViewPass[referenceFrameIndex][frame][0][5] = "N/A";
							}
						} else {
							resultsTwoViewPass[referenceFrameIndex][frame][0] = new Object[mainTaskRegistrationResults[0][0].length];
							resultsTwoViewPass[referenceFrameIndex][frame][0][0] = "-";
							resultsTwoViewPass[referenceFrameIndex][frame][0][1] = "-";
							resultsTwoViewPass[referenceFrameIndex][frame][0][2] = "notRegisteredString";
							resultsTwoViewPass[referenceFrameIndex][frame][0][3] = new File("");
							resultsTwoViewPass[referenceFrameIndex][frame][0][4] = false;
							resultsTwoViewPass[referenceFrameIndex][frame][0][5] = "N/A";
						}
					}
				}
				if (isCancelled()) {
					return null;
				}
				setProgress(Math.min(57, 100));
				// With multiple view, distortion and camera matrices are estimated jointly over
				// all frames. The task returns data[0] with per-frame matrices and data[1] with
				// per-frame coefficients.
				if (owner.multipleView) {
					double[][][] initialHomographies = new double[tabledata.length][][];
					double[][][] cameraMatrices = new double[tabledata.length][][];
					double[][][] rotations = new double[tabledata.length][][];
					double[][] initialCoefficients = new double[tabledata.length][];
					talbeVik.Log.write("4) REGISTER: starting Multiple View, dynamic distortion correction, calculation");
					owner.console.send("writeLineToConsoleString", 0, 0,
							"4) REGISTER: normal registration: calculating multiple view dynamic distortion correction",
							null, 0, 0);
					owner.console.status("4) REGISTER: normal registration: calculating multiple view dynamic distortion correction");
					MultipleViewDistortionAndCalibrationTask task = new MultipleViewDistortionAndCalibrationTask(
							owner.distortionCorrection, registrationInfo, tabledata, checkboxdata, resultsTwoViewPass,
							referenceFrameIndex, owner.alignmentMode, owner.normalizationMode, owner.registrationMode,
							initialHomographies, owner.referenceSize, cameraMatrices, rotations, initialCoefficients);
					MainFrame.multiViewExecutor.submit(task);
					// This wait does not return on cancel. It cancels the task and keeps polling
					// until the task reports done, and the get below then fails and cancels this
					// run.
					while (!task.isDone()) {
						try {
							Thread.sleep(1L);
						} catch (InterruptedException e) {}
						if (owner.console.stopRequested()) {
							cancel(true);
						}
						if (isCancelled()) {
							task.cancel(true);
						}
					}
					Object[] data = null;
					try {
						data = (Object[]) task.get();
						talbeVik.Log.write("4) REGISTER: received Multiple View, dynamic distortion correction, results");
						owner.console.send("writeLineToConsoleString", 0, 0,
								"4) REGISTER: received Multiple View, dynamic distortion correction, results", null, 0, 0);
					} catch (InterruptedException e) {
						talbeVik.Log.write("4) REGISTER: Multiple View, dynamic distortion correction, calculation was interrupted");
						cancel(true);
					} catch (ExecutionException e) {
						talbeVik.Log.write("4) REGISTER: Multiple View, dynamic distortion correction, calculation encountered an execution exception");
						ErrorReporter.report(e, new String("MultipleViewDistortionAndCalibrationTask"));
						cancel(true);
					} catch (CancellationException e) {
						talbeVik.Log.write("4) REGISTER: Multiple View, dynamic distortion correction, calculation was cancelled");
						cancel(true);
					}
					if (data == null) {
						// multi view task was cancelled, cancel our task as well...
						cancel(true);
					}
					if (isCancelled()) {
						return null;
					}
					// data is used only after the cancel check, since a failed task leaves it
					// null.
					coefficients = (double[][]) data[1]; // radial distortion
					distortionMatrices = (double[][][]) data[0];
				} else if (owner.precomputedDistortion) {
					for (int j = 0; j < tabledata.length; j++) {
						coefficients[j] = owner.distortionCoefficients;
						distortionMatrices[j] = owner.distortionMatrix;
					}
				} else {
					// distortion correction not used...
					for (int j = 0; j < tabledata.length; j++) {
						coefficients[j] = null;
						distortionMatrices[j] = null;
					}
				}
				if (isCancelled()) {
					return null;
				}
				setProgress(Math.min(75, 100));
				// The final transforms depend on the projection model. Index 0 is a plain 3x3
				// projective fit; index 1 builds a calibrated model from camera matrices and a
				// rotation.
				if (owner.projectionModel.equals(TalbeVik.projectionModels[0])) {
					// PROJECTIVE
					owner.console.status("4) REGISTER: normal registration: calculating final projective registration model parameters...");
					for (int frame = 0; frame < tabledata.length; frame++) {
						// Only selected rows whose slot 4 is true get transforms; other rows keep
						// their not-registered markers.
						if ((Boolean) checkboxdata[frame][6] && (Boolean) mainTaskRegistrationResults[frame][0][4]) {
							talbeVik.Log.write("4) REGISTER: calculating final projective registration model parameters of frame "
									+ ((File) tabledata[frame][2]).getName());
							owner.console.send("writeLineToConsoleString", 0, 0,
									"4) REGISTER: calculating final projective registration model parameters of frame "
									+ ((File) tabledata[frame][2]).getName(), null, 0, 0);
							if (frame == referenceFrameIndex) {
								// The reference keeps the identity matrix but still stores its
								// distortion coefficients in slot 3, and slot 0 names the
								// undistortion model.
								if (owner.multipleView | owner.precomputedDistortion) {
									if (isCancelled()) {
										return null;
									}
									Object[] transform1 = new Object[16];
									Object[] transform2 = new Object[16];
									// The model name follows the coefficient count: 20
									// coefficients name the radial model and 32 the
									// radial-tangential one.
									if (coefficients[referenceFrameIndex].length == 20) {
										transform1[0] = "projective radialUndistortion undistortionTransformation";
									} else if (coefficients[referenceFrameIndex].length == 32) {
										transform1[0] = "projective radialTangentialUndistortion undistortionTransformation";
									}
									transform1[1] = referenceWidth;
									transform1[2] = referenceHeight;
									transform1[3] = coefficients[referenceFrameIndex];
									transform1[4] = ArrayUtils.copyMatrix(identity);
									if (coefficients[referenceFrameIndex].length == 20) {
										transform2[0] = "projective radialUndistortion undistortionTransformation";
									} else if (coefficients[referenceFrameIndex].length == 32) {
										transform2[0] = "projective radialTangentialUndistortion undistortionTransformation";
									}
									transform2[1] = referenceWidth;
									transform2[2] = referenceHeight;
									transform2[3] = coefficients[referenceFrameIndex];
									transform2[4] = ArrayUtils.copyMatrix(identity);
									mainTaskRegistrationResults[frame][0][8] = transform1;
									mainTaskRegistrationResults[frame][0][9] = transform2;
									mainTaskRegistrationResults[frame][0][5] = "ref";
									mainTaskRegistrationResults[frame][0][10] = 0;
									mainTaskRegistrationResults[frame][0][11] = 0;
								} else {
									if (isCancelled()) {
										return null;
									}
									Object[] transform1 = new Object[16];
									Object[] transform2 = new Object[16];
									transform1[0] = "projective";
									transform1[1] = referenceWidth;
									transform1[2] = referenceHeight;
									transform1[4] = ArrayUtils.copyMatrix(identity);
									transform2[0] = "projective";
									transform2[1] = referenceWidth;
									transform2[2] = referenceHeight;
									transform2[4] = ArrayUtils.copyMatrix(identity);
									mainTaskRegistrationResults[frame][0][8] = transform1;
									mainTaskRegistrationResults[frame][0][9] = transform2;
									mainTaskRegistrationResults[frame][0][5] = "ref";
									mainTaskRegistrationResults[frame][0][10] = 0;
									mainTaskRegistrationResults[frame][0][11] = 0;
								}
							} else if (owner.multipleView | owner.precomputedDistortion) {
								if (isCancelled()) {
									return null;
								}
								Object[] transform1 = new Object[16];
								Object[] transform2 = new Object[16];
								// The model name comes from the reference's coefficient count,
								// while slot 3 stores this frame's coefficients.
								if (coefficients[referenceFrameIndex].length == 20) {
									transform1[0] = "projective radialUndistortion undistortionTransformation";
								} else if (coefficients[referenceFrameIndex].length == 32) {
									transform1[0] = "projective radialTangentialUndistortion undistortionTransformation";
								}
								transform1[1] = referenceWidth;
								transform1[2] = referenceHeight;
								transform1[3] = coefficients[frame];
								// undistort both point sets before fitting the homography
								double[][] from = new double[((double[][]) mainTaskRegistrationResults[frame][0][0]).length][2];
								RadialUndistortion.undistort(coefficients[frame], (double[][]) mainTaskRegistrationResults[frame][0][0], from);
								double[][] to = new double[((double[][]) mainTaskRegistrationResults[frame][0][1]).length][2];
								RadialUndistortion.undistort(coefficients[referenceFrameIndex], (double[][]) mainTaskRegistrationResults[frame][0][1], to);
								double[][] distortionCorrectedTransform = PointTransform.fitProjection(from, to);
								transform1[4] = distortionCorrectedTransform;
								if (coefficients[referenceFrameIndex].length == 20) {
									transform2[0] = "projective radialUndistortion undistortionTransformation";
								} else if (coefficients[referenceFrameIndex].length == 32) {
									transform2[0] = "projective radialTangentialUndistortion undistortionTransformation";
								}
								transform2[1] = referenceWidth;
								transform2[2] = referenceHeight;
								transform2[3] = coefficients[frame];
								// The error is the mean distance between the moved frame points
								// and their reference matches. transform2 is fitted the other way,
								// from the moved points back to the frame points.
								double[][] transformed = new double[from.length][2];
								PointTransform.transform(distortionCorrectedTransform, from, transformed);
								double error = GridUtils.meanDistance(transformed, to);
								transform2[4] = PointTransform.fitProjection(transformed, from);
								mainTaskRegistrationResults[frame][0][8] = transform1;
								mainTaskRegistrationResults[frame][0][9] = transform2;
								// Slot 5 shows "error - count" formatted with errorFormat. Slots
								// 10 and 11 hold the raw numbers.
								mainTaskRegistrationResults[frame][0][5] = TalbeVik.errorFormat.format(error) + " - " + to.length;
								mainTaskRegistrationResults[frame][0][10] = error;
								mainTaskRegistrationResults[frame][0][11] = to.length;
							} else {
								if (isCancelled()) {
									return null;
								}
								Object[] transform1 = new Object[16];
								Object[] transform2 = new Object[16];
								transform1[0] = "projective";
								transform1[1] = referenceWidth;
								transform1[2] = referenceHeight;
								double[][] transform = PointTransform.fitProjection((double[][]) mainTaskRegistrationResults[frame][0][0],
										(double[][]) mainTaskRegistrationResults[frame][0][1]);
								transform1[4] = transform;
								transform2[0] = "projective";
								transform2[1] = referenceWidth;
								transform2[2] = referenceHeight;
								double[][] transformed = new double[((double[][]) mainTaskRegistrationResults[frame][0][0]).length][2];
								PointTransform.transform(transform, (double[][]) mainTaskRegistrationResults[frame][0][0], transformed);
								// matches is the number of frame points that were moved, that is
								// the length of slot 0.
								int matches = transformed.length;
								double error = GridUtils.meanDistance(transformed, (double[][]) mainTaskRegistrationResults[frame][0][1]);
								transform2[4] = PointTransform.fitProjection(transformed, (double[][]) mainTaskRegistrationResults[frame][0][0]);
								mainTaskRegistrationResults[frame][0][8] = transform1;
								mainTaskRegistrationResults[frame][0][9] = transform2;
								mainTaskRegistrationResults[frame][0][5] = TalbeVik.errorFormat.format(error) + " - " + matches;
								mainTaskRegistrationResults[frame][0][10] = error;
								mainTaskRegistrationResults[frame][0][11] = matches;
							}
						}
						if (isCancelled()) {
							return null;
						}
						setProgress(Math.min((int) (75.0 + 20.0 * ((frame + 1.0) / tabledata.length)), 100));
					}
				} else if (owner.projectionModel.equals(TalbeVik.projectionModels[1])) {
					// CALIBRATED PROJECTIVE
					owner.console.status("4) REGISTER: normal registration: calculating final calibrated projective registration model parameters...");
					// In the calibrated model each transform is K_target * R * K_source^-1, where
					// the K are 3x3 camera matrices from distortionMatrices and R is a rotation.
					for (int frame = 0; frame < tabledata.length; frame++) {
						if ((Boolean) checkboxdata[frame][6] && (Boolean) mainTaskRegistrationResults[frame][0][4]) {
							talbeVik.Log.write("4) REGISTER: calculating final calibrated projective registration model parameters of frame "
									+ ((File) tabledata[frame][2]).getName());
							owner.console.send("writeLineToConsoleString", 0, 0,
									"4) REGISTER: calculating final calibrated projective registration model parameters of frame "
									+ ((File) tabledata[frame][2]).getName(), null, 0, 0);
							// For the reference, R is the identity and both cameras are the
							// reference camera, so the matrix is K * K^-1. A camera that cannot be
							// inverted marks the row not registered, and continue moves on to the
							// next row.
							if (frame == referenceFrameIndex) {
								if (owner.multipleView | owner.precomputedDistortion) {
									if (isCancelled()) {
										return null;
									}
									Object[] transform1 = new Object[16];
									Object[] transform2 = new Object[16];
									transform1[0] = "calibratedProjective radialUndistortion undistortionTransformation";
									transform1[1] = referenceWidth;
									transform1[2] = referenceHeight;
									transform1[3] = coefficients[referenceFrameIndex];
									// The reference is rotated by nothing, so
									// ArrayUtils.identity(3) serves as its rotation.
									double[][] rotation = ArrayUtils.identity(3);
									double[][] targetCamera = distortionMatrices[referenceFrameIndex];
									double[][] sourceCamera = distortionMatrices[referenceFrameIndex];
									double[][] sourceCameraInverse = ArrayUtils.invert(sourceCamera);
									double[][] targetCameraInverse = ArrayUtils.invert(targetCamera);
									if (sourceCameraInverse == null || targetCameraInverse == null) {
										// the camera matrices can't be inverted
										mainTaskRegistrationResults[frame][0][0] = "-";
										mainTaskRegistrationResults[frame][0][1] = "-";
										mainTaskRegistrationResults[frame][0][2] = "notRegisteredString";
										mainTaskRegistrationResults[frame][0][3] = new File("");
										mainTaskRegistrationResults[frame][0][4] = false;
										mainTaskRegistrationResults[frame][0][5] = "N/A";
										continue;
									}
									double[][] skewRotMatrix = ArrayUtils.multiply(targetCamera,
											ArrayUtils.multiply(rotation, sourceCameraInverse, null, false, false, false),
											null, false, false, false);
									transform1[4] = skewRotMatrix;
									double[][] referenceCamera = distortionMatrices[referenceFrameIndex];
									// focalLength is 1 over the angle, in degrees, of atan(1 / f),
									// where f is the root mean square of the camera's two diagonal
									// entries; 6.283185307179586 is 2 pi. For f = 1000,
									// atan(0.001) is about 0.0573 degrees, giving about 17.45.
									double focalLength = 1.0 / (Math.atan(1.0
											/ Math.sqrt((referenceCamera[0][0] * referenceCamera[0][0] + referenceCamera[1][1] * referenceCamera[1][1]) / 2.0))
											/ 6.283185307179586 * 360.0);
									// Slots 8 to 13 hold the source camera, its inverse, the
									// rotation, the target camera, the focal length and the target
									// inverse. For the reference both directions hold the same
									// values.
									transform1[8] = sourceCamera;
									transform1[9] = sourceCameraInverse;
									transform1[10] = rotation;
									transform1[11] = targetCamera;
									transform1[12] = focalLength;
									transform1[13] = targetCameraInverse;
									transform2[0] = "calibratedProjective radialUndistortion undistortionTransformation";
									transform2[1] = referenceWidth;
									transform2[2] = referenceHeight;
									transform2[3] = coefficients[referenceFrameIndex];
									transform2[4] = skewRotMatrix;
									transform2[8] = sourceCamera;
									transform2[9] = sourceCameraInverse;
									transform2[10] = rotation;
									transform2[11] = targetCamera;
									transform2[12] = focalLength;
									transform2[13] = targetCameraInverse;
									mainTaskRegistrationResults[frame][0][8] = transform1;
									mainTaskRegistrationResults[frame][0][9] = transform2;
									mainTaskRegistrationResults[frame][0][5] = "ref";
									mainTaskRegistrationResults[frame][0][10] = 0;
									mainTaskRegistrationResults[frame][0][11] = 0;
								}
							} else if (owner.multipleView | owner.precomputedDistortion) {
								Object[] transform1 = new Object[16];
								Object[] transform2 = new Object[16];
								transform1[0] = "calibratedProjective radialUndistortion undistortionTransformation";
								transform1[1] = referenceWidth;
								transform1[2] = referenceHeight;
								transform1[3] = coefficients[frame];
								double[][] from = new double[((double[][]) mainTaskRegistrationResults[frame][0][0]).length][2];
								RadialUndistortion.undistort(coefficients[frame], (double[][]) mainTaskRegistrationResults[frame][0][0], from);
								double[][] to = new double[((double[][]) mainTaskRegistrationResults[frame][0][1]).length][2];
								RadialUndistortion.undistort(coefficients[referenceFrameIndex], (double[][]) mainTaskRegistrationResults[frame][0][1], to);
								// estimate the camera rotation between frame and reference frame
								double[] result1 = null;
								TwoViewNotSameCameraRotationAlignmentEstimateWorker estimate = new TwoViewNotSameCameraRotationAlignmentEstimateWorker(
										from, to, distortionMatrices[frame], distortionMatrices[referenceFrameIndex]);
								// Both workers run one after another on
								// MainFrame.rotationExecutor. Each wait cancels its worker and
								// returns null when this run is cancelled.
								MainFrame.rotationExecutor.submit(estimate);
								while (!estimate.isDone()) {
									try {
										Thread.sleep(1L);
									} catch (InterruptedException e) {}
									if (owner.console.stopRequested()) {
										cancel(true);
									}
									if (isCancelled()) {
										estimate.cancel(true);
										return null;
									}
								}
								try {
									result1 = estimate.get();
								} catch (InterruptedException e) {
									cancel(true);
								} catch (ExecutionException e) {
									ErrorReporter.report(e, new String("TwoViewNotSameCameraRotationAlignmentEstimateWorker"));
									cancel(true);
								} catch (CancellationException e) {
									cancel(true);
								}
								double[] result2 = null;
								TwoViewNotSameCameraRotationAlignmentWorker worker = new TwoViewNotSameCameraRotationAlignmentWorker(
										from, to, referenceWidth, referenceHeight, distortionMatrices[frame],
										distortionMatrices[referenceFrameIndex], result1);
								MainFrame.rotationExecutor.submit(worker);
								while (!worker.isDone()) {
									try {
										Thread.sleep(1L);
									} catch (InterruptedException e) {}
									if (owner.console.stopRequested()) {
										cancel(true);
									}
									if (isCancelled()) {
										worker.cancel(true);
										return null;
									}
								}
								try {
									result2 = worker.get();
								} catch (InterruptedException e) {
									cancel(true);
								} catch (ExecutionException e) {
									ErrorReporter.report(e, new String("TwoViewNotSameCameraRotationAlignmentWorker"));
									cancel(true);
								} catch (CancellationException e) {
									cancel(true);
								}
								double[] inverseEstimate = null;
								// RotationMatrices.toMatrix turns the refined parameters into the
								// 3x3 rotation used in K_ref * R * K_frame^-1.
								double[][] rotation = RotationMatrices.toMatrix(result2);
								double[][] targetCamera = distortionMatrices[referenceFrameIndex];
								double[][] sourceCamera = distortionMatrices[frame];
								double[][] sourceCameraInverse = ArrayUtils.invert(sourceCamera);
								double[][] targetCameraInverse = ArrayUtils.invert(targetCamera);
								if (sourceCameraInverse == null || targetCameraInverse == null) {
									mainTaskRegistrationResults[frame][0][0] = "-";
									mainTaskRegistrationResults[frame][0][1] = "-";
									mainTaskRegistrationResults[frame][0][2] = "notRegisteredString";
									mainTaskRegistrationResults[frame][0][3] = new File("");
									mainTaskRegistrationResults[frame][0][4] = false;
									mainTaskRegistrationResults[frame][0][5] = "N/A";
									continue;
								}
								// transform1 maps frame pixels to reference pixels: undo the frame
								// camera, rotate, then apply the reference camera.
								transform1[4] = ArrayUtils.multiply(targetCamera,
										ArrayUtils.multiply(rotation, sourceCameraInverse, null, false, false, false),
										null, false, false, false);
								double[][] referenceCamera = distortionMatrices[referenceFrameIndex];
								double focalLength = 1.0 / (Math.atan(1.0
										/ Math.sqrt((referenceCamera[0][0] * referenceCamera[0][0] + referenceCamera[1][1] * referenceCamera[1][1]) / 2.0))
										/ 6.283185307179586 * 360.0);
								transform1[8] = sourceCamera;
								transform1[9] = sourceCameraInverse;
								transform1[10] = rotation;
								transform1[11] = targetCamera;
								transform1[12] = focalLength;
								transform1[13] = targetCameraInverse;
								transform2[0] = "calibratedProjective radialUndistortion undistortionTransformation";
								transform2[1] = referenceWidth;
								transform2[2] = referenceHeight;
								transform2[3] = coefficients[frame];
								// project the frame points with the calibrated model to measure the fit
								double[][] projected = new double[from.length][2];
								double[] projectionBuffer1 = new double[3];
								double[] projectionBuffer2 = new double[3];
								// projectionBuffer1 and projectionBuffer2 are three-element
								// scratch arrays handed to the transform.
								CalibratedPointTransform.transform(sourceCameraInverse, rotation, targetCamera, focalLength, from,
										projected, TalbeVik.calibrationSettings, projectionBuffer1, projectionBuffer2);
								double error = GridUtils.meanDistance(projected, to);
								// The inverse is solved as its own rotation problem: the estimate
								// and alignment workers run again, from the projected points back
								// to the frame points, with the two cameras swapped.
								TwoViewNotSameCameraRotationAlignmentEstimateWorker inverseEstimateWorker = new TwoViewNotSameCameraRotationAlignmentEstimateWorker(
										projected, from, distortionMatrices[referenceFrameIndex], distortionMatrices[frame]);
								MainFrame.rotationExecutor.submit(inverseEstimateWorker);
								while (!inverseEstimateWorker.isDone()) {
									try {
										Thread.sleep(1L);
									} catch (InterruptedException e) {}
									if (owner.console.stopRequested()) {
										cancel(true);
									}
									if (isCancelled()) {
										inverseEstimateWorker.cancel(true);
										return null;
									}
								}
								try {
									inverseEstimate = inverseEstimateWorker.get();
								} catch (InterruptedException e) {
									cancel(true);
								} catch (ExecutionException e) {
									ErrorReporter.report(e, new String("TwoViewNotSameCameraRotationAlignmentEstimateWorker"));
									cancel(true);
								} catch (CancellationException e) {
									cancel(true);
								}
								TwoViewNotSameCameraRotationAlignmentWorker inverseWorker = new TwoViewNotSameCameraRotationAlignmentWorker(
										projected, from, referenceWidth, referenceHeight, distortionMatrices[referenceFrameIndex],
										distortionMatrices[frame], inverseEstimate);
								MainFrame.rotationExecutor.submit(inverseWorker);
								while (!inverseWorker.isDone()) {
									try {
										Thread.sleep(1L);
									} catch (InterruptedException e) {}
									if (owner.console.stopRequested()) {
										cancel(true);
									}
									if (isCancelled()) {
										inverseWorker.cancel(true);
										return null;
									}
								}
								try {
									// result2 is reused for the inverse rotation parameters; the
									// forward rotation was already turned into a matrix above.
									result2 = inverseWorker.get();
								} catch (InterruptedException e) {
									cancel(true);
								} catch (ExecutionException e) {
									ErrorReporter.report(e, new String("TwoViewNotSameCameraRotationAlignmentWorker"));
									cancel(true);
								} catch (CancellationException e) {
									cancel(true);
								}
								double[][] inverseRotation = RotationMatrices.toMatrix(result2);
								double[][] inverseTarget = distortionMatrices[frame];
								double[][] referenceCameraInverse = ArrayUtils.invert(distortionMatrices[referenceFrameIndex]);
								if (referenceCameraInverse == null) {
									mainTaskRegistrationResults[frame][0][0] = "-";
									mainTaskRegistrationResults[frame][0][1] = "-";
									mainTaskRegistrationResults[frame][0][2] = "notRegisteredString";
									mainTaskRegistrationResults[frame][0][3] = new File("");
									mainTaskRegistrationResults[frame][0][4] = false;
									mainTaskRegistrationResults[frame][0][5] = "N/A";
									continue;
								}
								// transform2 maps reference pixels back to the frame as K_frame *
								// R_inverse * K_ref^-1.
								transform2[4] = ArrayUtils.multiply(inverseTarget,
										ArrayUtils.multiply(inverseRotation, referenceCameraInverse, null, false, false, false),
										null, false, false, false);
								double[][] inverseSourceCamera = distortionMatrices[referenceFrameIndex];
								double[][] inverseTargetCamera = distortionMatrices[frame];
								double[][] inverseTargetCameraInverse = ArrayUtils.invert(inverseTargetCamera);
								double[][] inverseSourceCameraInverse = ArrayUtils.invert(inverseSourceCamera);
								if (inverseTargetCameraInverse == null || inverseSourceCameraInverse == null) {
									mainTaskRegistrationResults[frame][0][0] = "-";
									mainTaskRegistrationResults[frame][0][1] = "-";
									mainTaskRegistrationResults[frame][0][2] = "notRegisteredString";
									mainTaskRegistrationResults[frame][0][3] = new File("");
									mainTaskRegistrationResults[frame][0][4] = false;
									mainTaskRegistrationResults[frame][0][5] = "N/A";
									continue;
								}
								// transform2 swaps the camera roles of transform1. Slot 8 is the
								// frame camera and slot 11 the reference camera, with their
								// inverses at 9 and 13.
								transform2[8] = inverseTargetCamera;
								transform2[9] = inverseTargetCameraInverse;
								transform2[10] = inverseRotation;
								transform2[11] = inverseSourceCamera;
								transform2[12] = focalLength;
								transform2[13] = inverseSourceCameraInverse;
								mainTaskRegistrationResults[frame][0][8] = transform1;
								mainTaskRegistrationResults[frame][0][9] = transform2;
								// The error and point count shown are those of the forward
								// direction.
								mainTaskRegistrationResults[frame][0][5] = TalbeVik.errorFormat.format(error) + " - " + to.length;
								mainTaskRegistrationResults[frame][0][10] = error;
								mainTaskRegistrationResults[frame][0][11] = to.length;
							}
						}
						if (isCancelled()) {
							return null;
						}
						setProgress(Math.min((int) (75.0 + 20.0 * ((frame + 1.0) / tabledata.length)), 100));
					}
				}
				// Only rows that were submitted are counted. The reference row counts too when
				// both its flags are set, since its slot 4 is true.
				int registeredCount = 0;
				for (int frame = 0; frame < tabledata.length; frame++) {
					if ((Boolean) checkboxdata[frame][6] && (Boolean) tabledata[frame][0]) {
						if (!(Boolean) mainTaskRegistrationResults[frame][0][4]) {
							allRegistered = false;
						} else {
							registeredCount++;
						}
					}
				}
				// remember the best result so far
				if (registeredCount > bestRegisteredCount) {
					bestRegisteredCount = registeredCount;
					bestReferenceIndex = referenceFrameIndex;
					bestResults = ArrayUtils.copy(mainTaskRegistrationResults);
				}
				// The next group is chosen exactly as in the first automatic choice, and the user
				// is asked whether to retry with its best frame. Yes restarts the loop with that
				// reference; No, or no candidate, restores the best attempt and ends the loop.
				if (!allRegistered) {
					// offer to retry with a reference frame of the next instrument
					if (MainFrame.instrumentTable != null) {
						if (instrumentSizes.size() > 0) {
							retry = true;
							String nextChannel = null;
							String nextInstrument = null;
							long largestPixelcount = 0L;
							for (int k = 0; k < instrumentSizes.size(); k++) {
								Object[] instrumentSize = instrumentSizes.get(k);
								long pixelCount = (Long) instrumentSize[2];
								if (pixelCount > largestPixelcount) {
									nextChannel = (String) instrumentSize[0];
									nextInstrument = (String) instrumentSize[1];
									largestPixelcount = pixelCount;
								}
							}
							ArrayList<String> sizeInstruments = new ArrayList<>();
							for (int k = 0; k < instrumentSizes.size(); k++) {
								Object[] instrumentSize = instrumentSizes.get(k);
								if (((Long) instrumentSize[2]).longValue() == largestPixelcount) {
									sizeInstruments.add((String) instrumentSize[1]);
								}
							}
							boolean luminanceFound = false;
							for (int k = 0; k < sizeInstruments.size(); k++) {
								String instrument = sizeInstruments.get(k);
								if (instrument.toLowerCase().contains(MainFrame.channelNames[0].toLowerCase())
										|| instrument.toLowerCase().contains("lum") || instrument.trim().toLowerCase().equals("l")) {
									nextInstrument = instrument;
									luminanceFound = true;
									break;
								}
							}
							if (!luminanceFound) {
								for (int k = 0; k < sizeInstruments.size(); k++) {
									String instrument = sizeInstruments.get(k);
									if (instrument.toLowerCase().contains(MainFrame.channelNames[2].toLowerCase())
											|| instrument.toLowerCase().contains("gr") || instrument.trim().toLowerCase().equals("g")) {
										nextInstrument = instrument;
										luminanceFound = true;
										break;
									}
								}
							}
							if (!luminanceFound) {
								for (int k = 0; k < sizeInstruments.size(); k++) {
									String instrument = sizeInstruments.get(k);
									if (instrument.toLowerCase().contains(MainFrame.channelNames[4].toLowerCase())
											|| instrument.toLowerCase().contains("h-alpha") || instrument.toLowerCase().contains("h a")
											|| instrument.toLowerCase().contains("h-a") || instrument.toLowerCase()
											.contains("hydrogen-alfa") | instrument.toLowerCase().contains("hydrogen-a")
											| instrument.toLowerCase().contains("hydrogen alpha")
											| instrument.toLowerCase().contains("hydrogen alfa")
											| instrument.toLowerCase().contains("hydrogen a")) {
										nextInstrument = instrument;
										break;
									}
								}
							}
							// The candidate is found as in the first choice: the selected light
							// frame of the chosen channel, size and instrument with the highest
							// weight above 0.
							if (nextChannel != null && nextInstrument != null) {
								float normalizedWeight = -1.0F;
								float brightest = 0.0F;
								int candidateIndex = 999999;
								for (int i = 0; i < tabledata.length; i++) {
									if (((String) tabledata[i][1]).contains(TalbeVik.frameTypes[0])) {
										if ((Boolean) checkboxdata[i][6]) {
											String channel = (String) tabledata[i][12];
											String file = ((File) tabledata[i][2]).toString();
											int[] dims = (int[]) tabledata[i][14];
											long pixelCount = (long) dims[0] * dims[1];
											String instrument = "";
											for (int j = 0; j < metadata.length; j++) {
												if (file.equals(((File) metadata[j][0]).toString()) && metadata[j][1] != null) {
													String[] keywordsAndValues = (String[]) metadata[j][1];
													for (int k = 0; k < keywordsAndValues.length; k++) {
														instrument = instrument + " " + keywordsAndValues[k];
													}
												}
											}
											if (channel.equals(nextChannel) && pixelCount == largestPixelcount && instrument.equals(nextInstrument)) {
												normalizedWeight = (Float) checkboxdata[i][1];
											} else {
												normalizedWeight = -1.0F;
											}
										} else {
											normalizedWeight = -1.0F;
										}
									}
									if (normalizedWeight > brightest) {
										brightest = normalizedWeight;
										candidateIndex = i;
									}
								}
								if (candidateIndex != 999999) {
									JTextArea textArea = new JTextArea();
									textArea.setEditable(false);
									textArea.setFont(TalbeVik.consoleFont);
									textArea.setBackground(Color.DARK_GRAY);
									textArea.setForeground(TalbeVik.statusColor);
									textArea.append(System.lineSeparator());
									textArea.append("Registration failed on some of the frames..." + System.lineSeparator()
											+ System.lineSeparator());
									// The count shown leaves out the reference row when it was
									// counted. With frameProcessCount 10 and registeredCount 9
									// including the reference, the text reads 8 out of a possible
									// 10.
									textArea.append((registeredCount - ((Boolean) checkboxdata[referenceFrameIndex][6] && (Boolean) tabledata[referenceFrameIndex][0] ? 1 : 0)) + " were successfully registered out of a possible " + frameProcessCount + ".");
									textArea.append("Do you want to re-try registration with the following new reference frame?"
											+ System.lineSeparator() + System.lineSeparator());
									textArea.append(((File) tabledata[candidateIndex][2]).getName());
									textArea.append(System.lineSeparator() + System.lineSeparator());
									if (JOptionPane.showConfirmDialog(TalbeVik.mainFrame, textArea,
											"Registration failed on some of the frames...", JOptionPane.YES_NO_OPTION,
											JOptionPane.QUESTION_MESSAGE, TalbeVik.dialogIcon) == JOptionPane.YES_OPTION) {
										// Only the reference changes here; its group is removed at
										// the start of the next pass.
										referenceFrameIndex = candidateIndex;
										MainFrame.referenceFile = (File) tabledata[referenceFrameIndex][2];
										String message = "4) REGISTER: setting a new reference frame: from channel " + nextChannel
												+ System.lineSeparator()
												+ "4) REGISTER: setting a new reference frame: from pixelcount "
												+ Math.round(largestPixelcount / 1E06) + " megapixels" + System.lineSeparator()
												+ "4) REGISTER: setting a new reference frame: from instrument " + nextInstrument
												+ System.lineSeparator()
												+ "4) REGISTER: setting a new reference frame: based on star analysis results: "
												+ ((File) tabledata[referenceFrameIndex][2]).getName();
										talbeVik.Log.write(message);
										owner.console.send("writeLineToConsoleString", 0, 0, message, null, 0, 0);
										// continue jumps back to the while test with retry still
										// true, which starts a new attempt.
										continue;
									}
									// When the user declines, bestResults and its reference become
									// the final result, and retry false ends the loop at the while
									// test.
									retry = false;
									mainTaskRegistrationResults = ArrayUtils.copy(bestResults);
									MainFrame.referenceFile = (File) tabledata[bestReferenceIndex][2];
									continue;
								}
								retry = false;
								mainTaskRegistrationResults = ArrayUtils.copy(bestResults);
								MainFrame.referenceFile = (File) tabledata[bestReferenceIndex][2];
								continue;
							}
							retry = false;
							mainTaskRegistrationResults = ArrayUtils.copy(bestResults);
							MainFrame.referenceFile = (File) tabledata[bestReferenceIndex][2];
							continue;
						}
						// With no group left to try, the best attempt so far is used.
						retry = false;
						mainTaskRegistrationResults = ArrayUtils.copy(bestResults);
						MainFrame.referenceFile = (File) tabledata[bestReferenceIndex][2];
						continue;
					}
					// Without metadata, the retry offer uses the largest remaining group by
					// channel and size only. The dialog and the restore of the best attempt work
					// the same way.
					if (instrumentSizes.size() > 0) {
						retry = true;
						String nextChannel = null;
						long largestPixelcount = 0L;
						for (int k = 0; k < instrumentSizes.size(); k++) {
							Object[] instrumentSize = instrumentSizes.get(k);
							long pixelCount = (Long) instrumentSize[1];
							if (pixelCount > largestPixelcount) {
								nextChannel = (String) instrumentSize[0];
								largestPixelcount = pixelCount;
							}
						}
						if (nextChannel != null) {
							float normalizedWeight = -1.0F;
							float brightest = 0.0F;
							int candidateIndex = 999999;
							for (int i = 0; i < tabledata.length; i++) {
								if (((String) tabledata[i][1]).contains(TalbeVik.frameTypes[0])) {
									if ((Boolean) checkboxdata[i][6]) {
										String channel = (String) tabledata[i][12];
										int[] dims = (int[]) tabledata[i][14];
										long pixelCount = (long) dims[0] * dims[1];
										if (channel.equals(nextChannel) && pixelCount == largestPixelcount) {
											normalizedWeight = (Float) checkboxdata[i][1];
										} else {
											normalizedWeight = -1.0F;
										}
									} else {
										normalizedWeight = -1.0F;
									}
								}
								if (normalizedWeight > brightest) {
									brightest = normalizedWeight;
									candidateIndex = i;
								}
							}
							if (candidateIndex != 999999) {
								JTextArea textArea = new JTextArea();
								textArea.setEditable(false);
								textArea.setFont(TalbeVik.consoleFont);
								textArea.setBackground(Color.DARK_GRAY);
								textArea.setForeground(TalbeVik.statusColor);
								textArea.append(System.lineSeparator());
								textArea.append("Registration failed on some of the frames..." + System.lineSeparator()
										+ System.lineSeparator());
								textArea.append((registeredCount - ((Boolean) checkboxdata[referenceFrameIndex][6] && (Boolean) tabledata[referenceFrameIndex][0] ? 1 : 0)) + " were successfully registered out of a possible " + frameProcessCount + ".");
								textArea.append("Do you want to re-try registration with the following new reference frame?"
										+ System.lineSeparator() + System.lineSeparator());
								textArea.append(((File) tabledata[candidateIndex][2]).getName());
								textArea.append(System.lineSeparator() + System.lineSeparator());
								if (JOptionPane.showConfirmDialog(TalbeVik.mainFrame, textArea,
										"Registration failed on some of the frames...", JOptionPane.YES_NO_OPTION,
										JOptionPane.QUESTION_MESSAGE, TalbeVik.dialogIcon) == JOptionPane.YES_OPTION) {
									referenceFrameIndex = candidateIndex;
									MainFrame.referenceFile = (File) tabledata[referenceFrameIndex][2];
									String message = "4) REGISTER: setting a new reference frame: from channel " + nextChannel
											+ System.lineSeparator()
											+ "4) REGISTER: setting a new reference frame: from pixelcount "
											+ Math.round(largestPixelcount / 1E06) + " megapixels" + System.lineSeparator()
											+ "4) REGISTER: setting a new reference frame: based on star analysis results: "
											+ ((File) tabledata[referenceFrameIndex][2]).getName();
									talbeVik.Log.write(message);
									owner.console.send("writeLineToConsoleString", 0, 0, message, null, 0, 0);
									continue;
								}
								retry = false;
								mainTaskRegistrationResults = ArrayUtils.copy(bestResults);
								MainFrame.referenceFile = (File) tabledata[bestReferenceIndex][2];
								continue;
							}
							retry = false;
							mainTaskRegistrationResults = ArrayUtils.copy(bestResults);
							MainFrame.referenceFile = (File) tabledata[bestReferenceIndex][2];
							continue;
						}
						retry = false;
						mainTaskRegistrationResults = ArrayUtils.copy(bestResults);
						MainFrame.referenceFile = (File) tabledata[bestReferenceIndex][2];
						continue;
					}
					retry = false;
					mainTaskRegistrationResults = ArrayUtils.copy(bestResults);
					MainFrame.referenceFile = (File) tabledata[bestReferenceIndex][2];
					continue;
				}
				// Every submitted frame registered, so this attempt is the result and no dialog is
				// shown.
				retry = false;
			}
			// After the loop, the kept reference index and its size replace those of the last
			// attempt.
			referenceFrameIndex = bestReferenceIndex;
			referenceWidth = (Integer) checkboxdata[referenceFrameIndex][4];
			referenceHeight = (Integer) checkboxdata[referenceFrameIndex][5];
		} else if (owner.registrationMode.equals(TalbeVik.registrationModes[1])) {
			// MOSAIC
			mainTaskRegistrationResults = new Object[tabledata.length][1][16];
			// pairResults[a][b] holds the registration of row b to row a. Only a < b is computed,
			// plus the reference's entry with itself.
			Object[][][][] pairResults = new Object[tabledata.length][tabledata.length][1][];
			double[][] coefficients = new double[tabledata.length][];
			double[][][] distortionMatrices = new double[tabledata.length][][];
			double[][][] mosaicHomographies = new double[tabledata.length][][];
			double[][][] mosaicRotations = new double[tabledata.length][][];
			// mosaicError stays -1 unless the multiple view task solves the whole mosaic.
			// mosaicSolved then makes the final step use the task's own homographies and
			// rotations.
			double mosaicError = -1.0;
			int mosaicMatches = -1;
			boolean mosaicSolved = false;
			owner.console.send("writeLineToConsoleString", 0, 0, "4) REGISTER: starting mosaic registration mode...", null, 0, 0);
			owner.console.status("4) REGISTER: mosaic registration: creating reference pattern recognition descriptors...");
			talbeVik.Log.write("4) REGISTER: mosaic registration mode");
			// chain of frames that links each frame to the reference frame, -1 if not linked
			int[][] paths = new int[tabledata.length][];
			// Every path starts as {-1}, meaning not linked; only paths[row][0] is ever tested for
			// -1.
			for (int j = 0; j < tabledata.length; j++) {
				paths[j] = new int[]{-1};
			}
			referenceWidth = (Integer) checkboxdata[referenceFrameIndex][4];
			referenceHeight = (Integer) checkboxdata[referenceFrameIndex][5];
			// A referenceSize of 0 means unset, and the reference width is used instead.
			if (owner.referenceSize == 0.0) {
				owner.referenceSize = referenceWidth;
			}
			if (isCancelled()) {
				return null;
			}
			setProgress(Math.min(5, 100));
			float[][] pt = (float[][]) checkboxdata[referenceFrameIndex][3];
			float[][] ref = new float[pt.length][2];
			for (int k = 0; k < pt.length; k++) {
				ref[k][0] = pt[k][1];
				ref[k][1] = pt[k][2];
			}
			// The reference's entry with itself holds the same list in both point slots, so it can
			// be picked up like any other pair result.
			pairResults[referenceFrameIndex][referenceFrameIndex][0] = new Object[mainTaskRegistrationResults[0][0].length];
			pairResults[referenceFrameIndex][referenceFrameIndex][0][0] = ref;
			pairResults[referenceFrameIndex][referenceFrameIndex][0][1] = ref;
			pairResults[referenceFrameIndex][referenceFrameIndex][0][2] = "referenceFrameString";
			pairResults[referenceFrameIndex][referenceFrameIndex][0][3] = tabledata[referenceFrameIndex][2];
			pairResults[referenceFrameIndex][referenceFrameIndex][0][4] = true;
			pairResults[referenceFrameIndex][referenceFrameIndex][0][5] = "ref";
			// The reference path is {reference}, and every path built later ends in this value.
			paths[referenceFrameIndex] = new int[1];
			paths[referenceFrameIndex][0] = referenceFrameIndex;
			((File) tabledata[referenceFrameIndex][2]).getName();
			owner.console.status("4) REGISTER: mosaic registration: starting 2-view registration tasks...");
			owner.console.send("writeLineToConsoleString", 0, 0,
					"4) REGISTER: mosaic registration: starting 2-View registration tasks...", null, 0, 0);
			talbeVik.Log.write("4) REGISTER: mosaic registration: starting 2-View registration tasks...");
			// Descriptors are built for every submitted frame, because any of them can be the
			// first member of a pair.
			Object[][] descriptors = new Object[tabledata.length][];
			RegistrationTask[] descriptorTasks = new RegistrationTask[tabledata.length];
			// reference frame, registered frame and number of matched points per frame pair
			int[][][] pairMatches = new int[tabledata.length][tabledata.length][3];
			pairMatches[referenceFrameIndex][referenceFrameIndex][0] = referenceFrameIndex;
			pairMatches[referenceFrameIndex][referenceFrameIndex][1] = referenceFrameIndex;
			pairMatches[referenceFrameIndex][referenceFrameIndex][2] = 0;
			for (int j = 0; j < tabledata.length; j++) {
				if ((Boolean) checkboxdata[j][6] && (Boolean) tabledata[j][0]) {
					String channel = (String) tabledata[j][12];
					String name = ((File) tabledata[j][2]).getName();
					descriptorTasks[j] = new RegistrationTask(checkboxdata[j], true, null, owner.distortionCorrection,
							owner.multipleView, owner.precomputedDistortion, owner.distortionCoefficients, owner.normalRegistration,
							channel, null, owner.sensitivity, owner.threshold.floatValue(), owner.minStars, owner.maxStars, name);
					descriptorTasks[j].addPropertyChangeListener(descriptorTasks[j]);
					TalbeVik.workerPool.submit(descriptorTasks[j]);
				}
			}
			for (int j = 0; j < tabledata.length; j++) {
				if ((Boolean) checkboxdata[j][6] && (Boolean) tabledata[j][0]) {
					while (!descriptorTasks[j].isDone()) {
						try {
							Thread.sleep(1L);
						} catch (InterruptedException e) {
							cancel(true);
						}
						if (owner.console.stopRequested()) {
							cancel(true);
						}
						if (isCancelled()) {
							for (int k = 0; k < tabledata.length; k++) {
								if (descriptorTasks[k] != null) {
									descriptorTasks[k].removePropertyChangeListener(descriptorTasks[k]);
									descriptorTasks[k].cancel(true);
									descriptorTasks[k] = null;
								}
							}
							return null;
						}
					}
					if (isCancelled()) {
						for (int k = 0; k < tabledata.length; k++) {
							if (descriptorTasks[k] != null) {
								descriptorTasks[k].removePropertyChangeListener(descriptorTasks[k]);
								descriptorTasks[k].cancel(true);
								descriptorTasks[k] = null;
							}
						}
						return null;
					}
					try {
						// A failed descriptor task leaves descriptors[j] null and is only logged;
						// the run goes on.
						descriptors[j] = descriptorTasks[j].get();
						talbeVik.Log.write("4) REGISTER: created pattern recognition descriptors for frame "
								+ ((File) tabledata[j][2]).getName());
						owner.console.send("writeLineToConsoleString", 0, 0,
								"4) REGISTER: created pattern recognition descriptors for frame "
								+ ((File) tabledata[j][2]).getName(), null, 0, 0);
					} catch (InterruptedException e) {
						talbeVik.Log.write("4) REGISTER:  creation of pattern recognition descriptors for frame "
								+ ((File) tabledata[j][2]).getName() + " was interrrupted");
						owner.console.send("writeLineToConsoleString", 0, 0,
								"4) REGISTER:  creation of pattern recognition descriptorsfor frame "
								+ ((File) tabledata[j][2]).getName() + " was interrrupted", null, 0, 0);
					} catch (ExecutionException e) {
						talbeVik.Log.write("4) REGISTER:  creation of pattern recognition descriptors for frame "
								+ ((File) tabledata[j][2]).getName() + " encountered an execution exception");
						owner.console.send("writeLineToConsoleString", 0, 0,
								"4) REGISTER:  creation of pattern recognition descriptors for frame "
								+ ((File) tabledata[j][2]).getName() + " encountered an execution exception", null, 0, 0);
						ErrorReporter.report(e, new String("RegistrationTask"));
					} catch (CancellationException e) {
						talbeVik.Log.write("4) REGISTER:  creation of pattern recognition descriptors for frame "
								+ ((File) tabledata[j][2]).getName() + " was cancelled");
						owner.console.send("writeLineToConsoleString", 0, 0,
								"4) REGISTER:  creation of pattern recognition descriptors for frame "
								+ ((File) tabledata[j][2]).getName() + " was cancelled", null, 0, 0);
					}
					descriptorTasks[j].removePropertyChangeListener(descriptorTasks[j]);
					descriptorTasks[j] = null;
					if (isCancelled()) {
						for (int k = 0; k < tabledata.length; k++) {
							if (descriptorTasks[k] != null) {
								descriptorTasks[k].removePropertyChangeListener(descriptorTasks[k]);
								descriptorTasks[k].cancel(true);
								descriptorTasks[k] = null;
							}
						}
						return null;
					}
					// Progress runs from 5 to 15 over the rows: row 4 of 10 gives 5 / 10 * 10 + 5
					// = 10.
					setProgress(Math.min((int) ((j + 1.0) / tabledata.length * 10.0 + 5.0), 100));
				}
			}
			for (int j = 0; j < tabledata.length; j++) {
				if (descriptorTasks[j] != null) {
					descriptorTasks[j].removePropertyChangeListener(descriptorTasks[j]);
					descriptorTasks[j].cancel(true);
					descriptorTasks[j] = null;
				}
			}
			// n submitted frames give n(n-1)/2 pairs, so 5 frames give 10 tasks. The count sizes
			// pairTasks exactly.
			int pairCount = 0;
			for (int a = 0; a < tabledata.length; a++) {
				if ((Boolean) checkboxdata[a][6] && (Boolean) tabledata[a][0]) {
					for (int b = a + 1; b < tabledata.length; b++) {
						if (isCancelled()) {
							return null;
						}
						if ((Boolean) checkboxdata[b][6] && (Boolean) tabledata[b][0]) {
							pairCount++;
						}
					}
				}
			}
			int taskTotal = pairCount;
			owner.console.status("4) REGISTER: mosaic registration: executing " + taskTotal + " 2-view registration tasks");
			talbeVik.Log.write("4) REGISTER: mosaic registration: executing " + taskTotal + " 2-view registration tasks");
			RegistrationTask[] pairTasks = new RegistrationTask[pairCount];
			int taskIndex = 0;
			// Pair (a, b) registers b's stars against a's descriptors. Pairs are created in the
			// same a-then-b order used for counting, so task index k is the k-th submitted pair.
			for (int a = 0; a < tabledata.length; a++) {
				String channel = (String) tabledata[a][12];
				if ((Boolean) checkboxdata[a][6] && (Boolean) tabledata[a][0]) {
					for (int b = a + 1; b < tabledata.length; b++) {
						if (isCancelled()) {
							for (int k = 0; k < pairTasks.length; k++) {
								if (pairTasks[k] != null) {
									pairTasks[k].removePropertyChangeListener(pairTasks[k]);
									pairTasks[k].cancel(true);
									pairTasks[k] = null;
								}
							}
							return null;
						}
						if ((Boolean) checkboxdata[b][6] && (Boolean) tabledata[b][0]) {
							String name = ((File) tabledata[b][2]).getName();
							String otherChannel = (String) tabledata[b][12];
							pairTasks[taskIndex] = new RegistrationTask(checkboxdata[b], false, descriptors[a], owner.distortionCorrection,
									owner.multipleView, owner.precomputedDistortion, owner.distortionCoefficients, owner.normalRegistration,
									channel, otherChannel, owner.sensitivity, owner.threshold.floatValue(), owner.minStars, owner.maxStars,
									name);
							TalbeVik.workerPool.submit(pairTasks[taskIndex]);
							taskIndex++;
						}
					}
				}
			}
			int completedTasks = 0;
			// Results are read in creation order, so completedTasks is both the count so far and
			// the index of the task being awaited.
			for (int a = 0; a < tabledata.length; a++) {
				if ((Boolean) checkboxdata[a][6] && (Boolean) tabledata[a][0]) {
					for (int b = a + 1; b < tabledata.length; b++) {
						if (isCancelled()) {
							for (int k = 0; k < pairTasks.length; k++) {
								if (pairTasks[k] != null) {
									pairTasks[k].removePropertyChangeListener(pairTasks[k]);
									pairTasks[k].cancel(true);
									pairTasks[k] = null;
								}
							}
							return null;
						}
						if ((Boolean) checkboxdata[b][6] && (Boolean) tabledata[b][0]) {
							while (!pairTasks[completedTasks].isDone()) {
								try {
									Thread.sleep(1L);
								} catch (InterruptedException e) {
									cancel(true);
								}
								if (owner.console.stopRequested()) {
									cancel(true);
								}
								if (isCancelled() && pairTasks != null) {
									for (int k = 0; k < pairTasks.length; k++) {
										if (pairTasks[k] != null) {
											pairTasks[k].removePropertyChangeListener(pairTasks[k]);
											pairTasks[k].cancel(true);
											pairTasks[k] = null;
										}
									}
									return null;
								}
							}
							if (isCancelled()) {
								if (pairTasks != null) {
									for (int k = 0; k < pairTasks.length; k++) {
										if (pairTasks[k] != null) {
											pairTasks[k].removePropertyChangeListener(pairTasks[k]);
											pairTasks[k].cancel(true);
											pairTasks[k] = null;
										}
									}
								}
								return null;
							}
							try {
								// A failed pair is stored with the not-registered markers, so it
								// counts 0 matches and never becomes a link.
								pairResults[a][b][0] = pairTasks[completedTasks].get();
							} catch (InterruptedException e) {
								owner.console.send("writeLineToConsoleString", 0, 0,
										"4) REGISTER: mosaic registration: 2-View registration of frame "
										+ ((File) tabledata[b][2]).getName() + " with frame "
										+ ((File) tabledata[a][2]).getName() + " was interrupted", null, 0, 0);
								talbeVik.Log.write("4) REGISTER: mosaic registration: 2-View registration of frame "
										+ ((File) tabledata[b][2]).getName() + " with frame "
										+ ((File) tabledata[a][2]).getName() + " was interrupted");
								pairResults[a][b][0] = new Object[mainTaskRegistrationResults[0][0].length];
								pairResults[a][b][0][0] = "-";
								pairResults[a][b][0][1] = "-";
								pairResults[a][b][0][2] = "notRegisteredString";
								pairResults[a][b][0][3] = new File("");
								pairResults[a][b][0][4] = false;
								pairResults[a][b][0][5] = "N/A";
							} catch (ExecutionException e) {
								owner.console.send("writeLineToConsoleString", 0, 0,
										"4) REGISTER: mosaic registration: 2-View registration of frame "
										+ ((File) tabledata[b][2]).getName() + " with frame "
										+ ((File) tabledata[a][2]).getName() + " encountered an execution exception", null,
										0, 0);
								talbeVik.Log.write("4) REGISTER: mosaic registration: 2-View registration of frame "
										+ ((File) tabledata[b][2]).getName() + " with frame "
										+ ((File) tabledata[a][2]).getName() + " encountered an execution exception");
								pairResults[a][b][0] = new Object[mainTaskRegistrationResults[0][0].length];
								pairResults[a][b][0][0] = "-";
								pairResults[a][b][0][1] = "-";
								pairResults[a][b][0][2] = "notRegisteredString";
								pairResults[a][b][0][3] = new File("");
								pairResults[a][b][0][4] = false;
								pairResults[a][b][0][5] = "N/A";
								ErrorReporter.report(e, new String("RegistrationTask"));
							} catch (CancellationException e) {
								owner.console.send("writeLineToConsoleString", 0, 0,
										"4) REGISTER: mosaic registration: 2-View registration of frame "
										+ ((File) tabledata[b][2]).getName() + " with frame "
										+ ((File) tabledata[a][2]).getName() + " was cancelled", null, 0, 0);
								talbeVik.Log.write("4) REGISTER: mosaic registration: 2-View registration of frame "
										+ ((File) tabledata[b][2]).getName() + " with frame "
										+ ((File) tabledata[a][2]).getName() + " was cancelled");
								pairResults[a][b][0] = new Object[mainTaskRegistrationResults[0][0].length];
								pairResults[a][b][0][0] = "-";
								pairResults[a][b][0][1] = "-";
								pairResults[a][b][0][2] = "notRegisteredString";
								pairResults[a][b][0][3] = new File("");
								pairResults[a][b][0][4] = false;
								pairResults[a][b][0][5] = "N/A";
							}
							pairTasks[completedTasks].removePropertyChangeListener(pairTasks[completedTasks]);
							pairTasks[completedTasks] = null;
							completedTasks++;
							// Progress spans 15 to 75: 3 of 6 pairs give 3 / 6 * 60 + 15 = 45.
							setProgress(Math.min((int) ((double) completedTasks / taskTotal * 60.0 + 15.0), 100));
							owner.console.send("writeLineToConsoleString", 0, 0,
									"4) REGISTER: mosaic registration: completed " + completedTasks + " of " + taskTotal
									+ " 2-view registration tasks", null, 0, 0);
							talbeVik.Log.write("4) REGISTER: mosaic registration: completed " + completedTasks + " of " + taskTotal
									+ " 2-view registration tasks");
							if (isCancelled()) {
								if (pairTasks != null) {
									for (int k = 0; k < pairTasks.length; k++) {
										if (pairTasks[k] != null) {
											pairTasks[k].removePropertyChangeListener(pairTasks[k]);
											pairTasks[k].cancel(true);
											pairTasks[k] = null;
										}
									}
								}
								return null;
							}
							// Only a registered pair records its match count; every other pair
							// gets 0 and is ignored when linking.
							if ((Boolean) pairResults[a][b][0][4]) {
								pairMatches[a][b][0] = a;
								pairMatches[a][b][1] = b;
								pairMatches[a][b][2] = ((double[][]) pairResults[a][b][0][0]).length;
							} else {
								pairMatches[a][b][0] = a;
								pairMatches[a][b][1] = b;
								pairMatches[a][b][2] = 0;
							}
						} else {
							// A pair whose b is not submitted still gets a not-registered entry,
							// so every a < b entry of a submitted a is non-null.
							pairResults[a][b][0] = new Object[mainTaskRegistrationResults[0][0].length];
							pairResults[a][b][0][0] = "-";
							pairResults[a][b][0][1] = "-";
							pairResults[a][b][0][2] = "notRegisteredString";
							pairResults[a][b][0][3] = new File("");
							pairResults[a][b][0][4] = false;
							pairResults[a][b][0][5] = "N/A";
						}
					}
				}
			}
			owner.console.status("4) REGISTER: mosaic registration: building mosaic structure...");
			owner.console.send("writeLineToConsoleString", 0, 0,
					"4) REGISTER: mosaic registration: building mosaic structure...", null, 0, 0);
			talbeVik.Log.write("4) REGISTER: building mosaic structure...");
			// edges lists {a, b, matches} for each pair with matches. The pairs are counted first
			// so the array is sized exactly, and it goes to MosaicPairs.select and the multiple
			// view task.
			int edgeCount = 0;
			for (int a = 0; a < pairMatches.length; a++) {
				for (int b = a + 1; b < pairMatches[a].length; b++) {
					if (pairMatches[a][b][2] > 0) {
						edgeCount++;
					}
				}
			}
			int[][] edges = new int[edgeCount][3];
			int edgeIndex = 0;
			for (int a = 0; a < pairMatches.length; a++) {
				for (int b = a + 1; b < pairMatches[a].length; b++) {
					if (pairMatches[a][b][2] > 0) {
						edges[edgeIndex][0] = pairMatches[a][b][0];
						edges[edgeIndex][1] = pairMatches[a][b][1];
						edges[edgeIndex][2] = pairMatches[a][b][2];
						edgeIndex++;
					}
				}
			}
			setProgress(Math.min(77, 100));
			// link the unlinked frames one by one through the pair with the most matches
			boolean linked = true;
			// Each pass links a single frame: over all unlinked frames and all linked ones, the
			// pair with the most matches wins, and ties keep the first pair found. The loop ends
			// when no unlinked frame has a pair with any linked frame; such frames keep -1.
			while (linked) {
				int bestMatches = 0;
				int bestLinked = -1;
				int bestFrame = -1;
				linked = false;
				for (int frame = 0; frame < pairResults.length; frame++) {
					if (paths[frame][0] == -1) {
						for (int other = 0; other < pairResults.length; other++) {
							if ((other != frame) & (paths[other][0] != -1)) {
								// Only one direction is filled, the one with the smaller row
								// first, so whichever of the two is above 0 is used.
								int forward = pairMatches[frame][other][2];
								int backward = pairMatches[other][frame][2];
								int matches = -1;
								if (forward > 0) {
									matches = forward;
								} else if (backward > 0) {
									matches = backward;
								}
								if (matches > bestMatches) {
									bestMatches = matches;
									bestLinked = other;
									bestFrame = frame;
									linked = true;
								}
							}
						}
					}
				}
				if (!linked) {
					break;
				}
				// A frame linked straight to the reference gets the path {reference}, written into
				// its existing one-slot array.
				if (bestLinked == referenceFrameIndex) {
					paths[bestFrame][0] = bestLinked;
					continue;
				}
				// Otherwise the path is the linked frame followed by that frame's own path. If row
				// 5 links to row 2 and paths[2] is {0}, paths[5] becomes {2, 0}. Each path thus
				// lists the rows passed through and ends at the reference.
				paths[bestFrame] = new int[1 + paths[bestLinked].length];
				paths[bestFrame][0] = bestLinked;
				for (int k = 0; k < paths[bestLinked].length; k++) {
					paths[bestFrame][k + 1] = paths[bestLinked][k];
				}
			}
			owner.console.send("writeLineToConsoleString", 0, 0,
					"4) REGISTER: mosaic registration: building mosaic structure finished", null, 0, 0);
			talbeVik.Log.write("4) REGISTER: mosaic registration: building mosaic structure finished");
			setProgress(Math.min(79, 100));
			for (int frame = 0; frame < pairResults.length; frame++) {
				if (paths[frame][0] != -1) {
					// The first step's pair is stored under the smaller row, so when the linked
					// row is larger only pairResults[frame][linked] exists. Swapping its point
					// sets puts this frame's points in slot 0 and the linked frame's points in
					// slot 1.
					if (pairResults[paths[frame][0]][frame][0] == null) {
						if (pairResults[frame][paths[frame][0]][0] != null) {
							// only the reverse pair was registered, swap its point sets
							Object[] pair = pairResults[frame][paths[frame][0]][0];
							double[][] first = (double[][]) pair[0];
							double[][] second = (double[][]) pair[1];
							// The entry is copied element by element into a new array before
							// swapping, so the pair entry itself stays unchanged.
							Object[] swapped = new Object[pair.length];
							for (int k = 0; k < pair.length; k++) {
								swapped[k] = pair[k];
							}
							swapped[0] = null;
							swapped[1] = null;
							swapped[0] = second;
							swapped[1] = first;
							mainTaskRegistrationResults[frame][0] = swapped;
						} else {
							mainTaskRegistrationResults[frame][0][0] = "-";
							mainTaskRegistrationResults[frame][0][1] = "-";
							mainTaskRegistrationResults[frame][0][2] = "notRegisteredString";
							mainTaskRegistrationResults[frame][0][3] = new File("");
							mainTaskRegistrationResults[frame][0][4] = false;
							mainTaskRegistrationResults[frame][0][5] = "N/A";
						}
					} else {
						// Here the row becomes the pair entry itself, not a copy, so later writes
						// to the row also change pairResults.
						mainTaskRegistrationResults[frame][0] = pairResults[paths[frame][0]][frame][0];
					}
					// In mosaic mode slot 15 names the row this frame is linked to, which is the
					// reference only for directly linked frames.
					mainTaskRegistrationResults[frame][0][15] = tabledata[paths[frame][0]][2];
				} else {
					mainTaskRegistrationResults[frame][0][0] = "-";
					mainTaskRegistrationResults[frame][0][1] = "-";
					mainTaskRegistrationResults[frame][0][2] = "notRegisteredString";
					mainTaskRegistrationResults[frame][0][3] = new File("");
					mainTaskRegistrationResults[frame][0][4] = false;
					mainTaskRegistrationResults[frame][0][5] = "N/A";
				}
				// Slot 3 always ends as this row's own file, whatever the pair entry held.
				mainTaskRegistrationResults[frame][0][3] = tabledata[frame][2];
			}
			talbeVik.Log.write("4) REGISTER: mosaic registration: completed all 2-View results");
			owner.console.send("writeLineToConsoleString", 0, 0,
					"4) REGISTER: mosaic registration: completed all 2-View results", null, 0, 0);
			if (isCancelled()) {
				return null;
			}
			setProgress(Math.min(80, 100));
			// With multiple view, starting values are built along each path for the joint task:
			// homographies for the projective model, camera matrices and rotations for the
			// calibrated one.
			if (owner.multipleView) {
				double[][][] initialHomographies = new double[tabledata.length][][];
				double[][][] cameraMatrices = new double[tabledata.length][][];
				double[][][] initialRotations = new double[tabledata.length][][];
				double[][] initialCoefficients = new double[tabledata.length][];
				if (owner.projectionModel.equals(TalbeVik.projectionModels[0])) {
					owner.console.status("4) REGISTER: mosaic registration: calculating initial projective registration model parameters");
					owner.console.send("writeLineToConsoleString", 0, 0,
							"4) REGISTER: mosaic registration: calculating initial projective registration model parameters",
							null, 0, 0);
					for (int frame = 0; frame < tabledata.length; frame++) {
						if ((Boolean) checkboxdata[frame][6] && (Boolean) mainTaskRegistrationResults[frame][0][4]) {
							owner.console.send("writeLineToConsoleString", 0, 0,
									"4) REGISTER: calculating initial projective registration model parameters of frame "
									+ ((File) tabledata[frame][2]).getName(), null, 0, 0);
							talbeVik.Log.write("4) REGISTER: calculating initial projective registration model parameters of frame "
									+ ((File) tabledata[frame][2]).getName());
							if (frame == referenceFrameIndex) {
								if (isCancelled()) {
									return null;
								}
								initialHomographies[frame] = ArrayUtils.copyMatrix(identity);
							} else {
								if (isCancelled()) {
									return null;
								}
								// chain the homographies along the path to the reference frame
								int[] path = paths[frame];
								double[][] homography = null;
								// The chain multiplies step fits on the left, so for path {2, 0}
								// of row 5 the result is H(2 to 0) * H(5 to 2). A step k > 0 uses
								// row path[k - 1], whose own point slots hold its registration to
								// path[k].
								for (int k = 0; k < path.length; k++) {
									if (k == 0) {
										homography = PointTransform.fitProjection((double[][]) mainTaskRegistrationResults[frame][0][0],
												(double[][]) mainTaskRegistrationResults[frame][0][1]);
									} else {
										homography = ArrayUtils.multiply(PointTransform.fitProjection((double[][]) mainTaskRegistrationResults[path[k - 1]][0][0],
												(double[][]) mainTaskRegistrationResults[path[k - 1]][0][1]), homography,
												null, false, false, false);
									}
								}
								initialHomographies[frame] = homography;
								// A fit that returns null falls back to the identity with a
								// warning, so the joint task gets a matrix for every registered
								// row.
								if (initialHomographies[frame] == null) {
									initialHomographies[frame] = ArrayUtils.copyMatrix(identity);
									talbeVik.Log.write("4) REGISTER: WARNING, initial homography can't be determined"
											+ ((File) tabledata[frame][2]).getName());
									owner.console.send("writeLineToConsoleString", 0, 0,
											"4) REGISTER: WARNING, initial homography can't be determined"
											+ ((File) tabledata[frame][2]).getName(), null, 0, 0);
								}
							}
						}
					}
				} else if (owner.projectionModel.equals(TalbeVik.projectionModels[1])) {
					owner.console.status("4) REGISTER: mosaic registration: starting Multiple View Full Camera Calibration Simple DDC, initial parameters, Not Same Camera");
					owner.console.send("writeLineToConsoleString", 0, 0,
							"4) REGISTER: mosaic registration: starting Multiple View Full Camera Calibration Simple DDC, initial parameters, Not Same Camera",
							null, 0, 0);
					talbeVik.Log.write("4) REGISTER: mosaic registration: starting Multiple View Full Camera Calibration Simple DDC, initial parameters, Not Same Camera");
					// The chosen pairs feed the camera calibration. A null result (no frames matched) cancels the run
					// with the failure help.
					Object[][] selectedPairs = MosaicPairs.select(edges, 3);
					if (selectedPairs == null) {
						Registration.showFailureHelp = true;
						cancel(true);
					}
					if (isCancelled()) {
						return null;
					}
					// Each selected pair becomes one calibration row. The row holds {second row,
					// first row, second width and height, first width and height, the chosen
					// entries of the pair's slot 0 points, the chosen entries of its slot 1
					// points}, using the indices from MosaicPairs.select.
					double[][][] targetPoints = new double[selectedPairs.length][][];
					double[][][] sourcePoints = new double[selectedPairs.length][][];
					Object[][] calibrationInput = new Object[selectedPairs.length][8];
					for (int p = 0; p < selectedPairs.length; p++) {
						// A selected pair is read as {first row, second row, int[] of point
						// indices}.
						int first = (Integer) selectedPairs[p][0];
						int second = (Integer) selectedPairs[p][1];
						int[] indices = (int[]) selectedPairs[p][2];
						double[][] firstPoints = (double[][]) pairResults[first][second][0][0];
						double[][] secondPoints = (double[][]) pairResults[first][second][0][1];
						calibrationInput[p][0] = second;
						calibrationInput[p][1] = first;
						calibrationInput[p][2] = ((Integer) checkboxdata[second][4]).intValue();
						calibrationInput[p][3] = ((Integer) checkboxdata[second][5]).intValue();
						calibrationInput[p][4] = ((Integer) checkboxdata[first][4]).intValue();
						calibrationInput[p][5] = ((Integer) checkboxdata[first][5]).intValue();
						double[][] selectedFirst = new double[indices.length][];
						double[][] selectedSecond = new double[indices.length][];
						for (int k = 0; k < indices.length; k++) {
							selectedFirst[k] = firstPoints[indices[k]];
							selectedSecond[k] = secondPoints[indices[k]];
						}
						calibrationInput[p][6] = selectedFirst;
						calibrationInput[p][7] = selectedSecond;
						sourcePoints[p] = selectedFirst;
						targetPoints[p] = selectedSecond;
					}
					// The calibration result gives per-row coefficients in element 0 and per-row
					// camera matrices in element 1, used as starting values below.
					Object[] calibration = null;
					MultipleViewFullCameraCalibrationSimpleDistortionCorrectionNotSameCameraIncomplete calibrationTask = new MultipleViewFullCameraCalibrationSimpleDistortionCorrectionNotSameCameraIncomplete(
							calibrationInput, referenceFrameIndex, owner.referenceSize, true);
					MainFrame.calibrationExecutor.submit(calibrationTask);
					while (!calibrationTask.isDone()) {
						try {
							Thread.sleep(1L);
						} catch (InterruptedException e) {}
						if (owner.console.stopRequested()) {
							cancel(true);
						}
						if (isCancelled()) {
							calibrationTask.cancel(true);
							return null;
						}
					}
					try {
						calibration = (Object[]) calibrationTask.get();
					} catch (InterruptedException e) {
						cancel(true);
					} catch (ExecutionException e) {
						ErrorReporter.report(e,
								new String("MultipleViewFullCameraCalibrationSimpleDistortionCorrectionNotSameCameraIncomplete"));
						cancel(true);
					} catch (CancellationException e) {
						cancel(true);
					}
					if (isCancelled()) {
						return null;
					}
					double[][] calibratedCoefficients = (double[][]) calibration[0];
					double[][][] calibratedCameras = (double[][][]) calibration[1];
					// The label lets a camera that fails to invert anywhere in the chain mark the
					// row not registered and go straight to the next row.
					frames: for (int frame = 0; frame < tabledata.length; frame++) {
						if ((Boolean) checkboxdata[frame][6] && (Boolean) mainTaskRegistrationResults[frame][0][4]) {
							owner.console.send("writeLineToConsoleString", 0, 0,
									"4) REGISTER: calculating initial internal camera & rotation matrices for calibrated registration model parameters of frame "
									+ ((File) tabledata[frame][2]).getName(), null, 0, 0);
							talbeVik.Log.write("4) REGISTER: calculating initial internal camera & rotation matrices for calibrated registration model parameters of frame "
									+ ((File) tabledata[frame][2]).getName());
							if (frame == referenceFrameIndex) {
								if (owner.multipleView | owner.precomputedDistortion) {
									if (isCancelled()) {
										return null;
									}
									initialRotations[frame] = ArrayUtils.identity(3);
									cameraMatrices[frame] = calibratedCameras[frame];
									initialCoefficients[frame] = calibratedCoefficients[frame];
								}
							} else if (owner.multipleView | owner.precomputedDistortion) {
								int[] path = paths[frame];
								double[][] chainedHomography = null;
								double[][] chainedRotation = null;
								cameraMatrices[frame] = calibratedCameras[frame];
								initialCoefficients[frame] = calibratedCoefficients[frame];
								// Each step estimates the rotation between consecutive rows on the
								// path from undistorted points and the calibrated cameras.
								// Rotations are multiplied on the left, as the homographies were,
								// so the product turns this frame into the reference.
								for (int k = 0; k < path.length; k++) {
									if (k == 0) {
										double[][] from = new double[((double[][]) mainTaskRegistrationResults[frame][0][0]).length][2];
										RadialUndistortion.undistort(calibratedCoefficients[frame], (double[][]) mainTaskRegistrationResults[frame][0][0], from);
										double[][] to = new double[((double[][]) mainTaskRegistrationResults[frame][0][1]).length][2];
										RadialUndistortion.undistort(calibratedCoefficients[path[k]], (double[][]) mainTaskRegistrationResults[frame][0][1], to);
										double[] estimate = null;
										TwoViewNotSameCameraRotationAlignmentEstimateWorker estimateWorker = new TwoViewNotSameCameraRotationAlignmentEstimateWorker(
												from, to, calibratedCameras[frame], calibratedCameras[path[k]]);
										MainFrame.rotationExecutor.submit(estimateWorker);
										while (!estimateWorker.isDone()) {
											try {
												Thread.sleep(1L);
											} catch (InterruptedException e) {
												estimateWorker.cancel(true);
												cancel(true);
												return null;
											}
											if (owner.console.stopRequested()) {
												cancel(true);
											}
											if (isCancelled()) {
												estimateWorker.cancel(true);
												return null;
											}
										}
										try {
											estimate = estimateWorker.get();
										} catch (InterruptedException e) {
											cancel(true);
										} catch (ExecutionException e) {
											ErrorReporter.report(e, new String("TwoViewNotSameCameraRotationAlignmentEstimateWorker"));
											cancel(true);
										} catch (CancellationException e) {
											cancel(true);
										}
										double[][] rotation = RotationMatrices.toMatrix(estimate);
										double[][] targetCamera = calibratedCameras[path[k]];
										double[][] sourceCameraInverse = ArrayUtils.invert(calibratedCameras[frame]);
										if (sourceCameraInverse == null) {
											mainTaskRegistrationResults[frame][0][0] = "-";
											mainTaskRegistrationResults[frame][0][1] = "-";
											mainTaskRegistrationResults[frame][0][2] = "notRegisteredString";
											mainTaskRegistrationResults[frame][0][3] = new File("");
											mainTaskRegistrationResults[frame][0][4] = false;
											mainTaskRegistrationResults[frame][0][5] = "N/A";
											continue frames;
										}
										// K_next * R * K_this^-1 is the step homography for the
										// first step; later steps chain their own in the same way.
										double[][] homography = ArrayUtils.multiply(targetCamera,
												ArrayUtils.multiply(rotation, sourceCameraInverse, null, false, false, false),
												null, false, false, false);
										chainedRotation = rotation;
										chainedHomography = homography;
									} else {
										double[][] from = new double[((double[][]) mainTaskRegistrationResults[path[k - 1]][0][0]).length][2];
										RadialUndistortion.undistort(calibratedCoefficients[path[k - 1]], (double[][]) mainTaskRegistrationResults[path[k - 1]][0][0], from);
										double[][] to = new double[((double[][]) mainTaskRegistrationResults[path[k - 1]][0][1]).length][2];
										RadialUndistortion.undistort(calibratedCoefficients[path[k]], (double[][]) mainTaskRegistrationResults[path[k - 1]][0][1], to);
										double[] estimate = null;
										TwoViewNotSameCameraRotationAlignmentEstimateWorker estimateWorker = new TwoViewNotSameCameraRotationAlignmentEstimateWorker(
												from, to, calibratedCameras[path[k - 1]], calibratedCameras[path[k]]);
										MainFrame.rotationExecutor.submit(estimateWorker);
										while (!estimateWorker.isDone()) {
											try {
												Thread.sleep(1L);
											} catch (InterruptedException e) {}
											if (owner.console.stopRequested()) {
												cancel(true);
											}
											if (isCancelled()) {
												estimateWorker.cancel(true);
												return null;
											}
										}
										try {
											estimate = estimateWorker.get();
										} catch (InterruptedException e) {
											cancel(true);
										} catch (ExecutionException e) {
											ErrorReporter.report(e, new String("TwoViewNotSameCameraRotationAlignmentEstimateWorker"));
											cancel(true);
										} catch (CancellationException e) {
											cancel(true);
										}
										double[][] rotation = RotationMatrices.toMatrix(estimate);
										double[][] targetCamera = calibratedCameras[path[k]];
										double[][] sourceCameraInverse = ArrayUtils.invert(calibratedCameras[path[k - 1]]);
										if (sourceCameraInverse == null) {
											mainTaskRegistrationResults[frame][0][0] = "-";
											mainTaskRegistrationResults[frame][0][1] = "-";
											mainTaskRegistrationResults[frame][0][2] = "notRegisteredString";
											mainTaskRegistrationResults[frame][0][3] = new File("");
											mainTaskRegistrationResults[frame][0][4] = false;
											mainTaskRegistrationResults[frame][0][5] = "N/A";
											continue frames;
										}
										double[][] homography = ArrayUtils.multiply(targetCamera,
												ArrayUtils.multiply(rotation, sourceCameraInverse, null, false, false, false),
												null, false, false, false);
										chainedRotation = ArrayUtils.multiply(rotation, chainedRotation, null, false, false, false);
										chainedHomography = ArrayUtils.multiply(homography, chainedHomography, null, false, false, false);
									}
								}
								// Only the chained rotation is kept as the starting rotation, and
								// a missing one falls back to the identity with a warning.
								initialRotations[frame] = chainedRotation;
								if (initialRotations[frame] == null) {
									initialRotations[frame] = ArrayUtils.copyMatrix(identity);
									talbeVik.Log.write("4) REGISTER: WARNING, initial rotation matrix can't be determined"
											+ ((File) tabledata[frame][2]).getName());
									owner.console.send("writeLineToConsoleString", 0, 0,
											"4) REGISTER: WARNING, initial rotation matrix can't be determined"
											+ ((File) tabledata[frame][2]).getName(), null, 0, 0);
								}
							}
						}
					}
				}
				owner.console.status("4) REGISTER: mosaic registration: starting Multiple View, dynamic distortion correction, calculation");
				owner.console.send("writeLineToConsoleString", 0, 0,
						"4) REGISTER: mosaic registration: starting Multiple View, dynamic distortion correction, calculation",
						null, 0, 0);
				talbeVik.Log.write("4) REGISTER: starting Multiple View, dynamic distortion correction, calculation");
				// The joint task gets the edges, all pair results and the starting values, and
				// returns matrices in data[0] and coefficients in data[1] again.
				MultipleViewDistortionAndCalibrationTask task = new MultipleViewDistortionAndCalibrationTask(owner.distortionCorrection,
						edges, tabledata, checkboxdata, pairResults, referenceFrameIndex, owner.alignmentMode, owner.normalizationMode,
						owner.registrationMode, initialHomographies, owner.referenceSize, cameraMatrices, initialRotations,
						initialCoefficients);
				MainFrame.multiViewExecutor.submit(task);
				while (!task.isDone()) {
					try {
						Thread.sleep(1L);
					} catch (InterruptedException e) {}
					if (owner.console.stopRequested()) {
						cancel(true);
					}
					if (isCancelled()) {
						task.cancel(true);
					}
				}
				Object[] data = null;
				try {
					data = (Object[]) task.get();
					talbeVik.Log.write("4) REGISTER: received Multiple View, dynamic distortion correction, results");
					owner.console.send("writeLineToConsoleString", 0, 0,
							"4) REGISTER: received Multiple View, dynamic distortion correction, results", null, 0, 0);
				} catch (InterruptedException e) {
					talbeVik.Log.write("4) REGISTER: Multiple View, dynamic distortion correction, calculation was interrupted");
					cancel(true);
				} catch (ExecutionException e) {
					talbeVik.Log.write("4) REGISTER: Multiple View, dynamic distortion correction, calculation encountered an execution exception");
					ErrorReporter.report(e, new String("MultipleViewDistortionAndCalibrationTask"));
					cancel(true);
				} catch (CancellationException e) {
					talbeVik.Log.write("4) REGISTER: Multiple View, dynamic distortion correction, calculation was cancelled");
					cancel(true);
				}
				if (data == null) {
					cancel(true);
				}
				if (isCancelled()) {
					return null;
				}
				distortionMatrices = (double[][][]) data[0];
				coefficients = (double[][]) data[1];
				// data[3] is the mosaic error, -1 when no full solution was found. Only otherwise
				// are the homographies (data[2]), match count (data[4]) and rotations (data[5])
				// read.
				mosaicError = (Double) data[3];
				if (mosaicError != -1.0) {
					// the multiple view task solved the whole mosaic
					mosaicSolved = true;
					mosaicHomographies = (double[][][]) data[2];
					mosaicMatches = (Integer) data[4];
					mosaicRotations = (double[][][]) data[5];
				}
			} else if (owner.precomputedDistortion) {
				for (int j = 0; j < tabledata.length; j++) {
					coefficients[j] = owner.distortionCoefficients;
					distortionMatrices[j] = owner.distortionMatrix;
				}
			} else {
				for (int j = 0; j < tabledata.length; j++) {
					coefficients[j] = null;
					distortionMatrices[j] = null;
				}
			}
			if (isCancelled()) {
				return null;
			}
			setProgress(Math.min(85, 100));
			// The reference keeps the identity. Other frames use the joint solution when
			// mosaicSolved is set, and otherwise a chain of per-step fits.
			if (owner.projectionModel.equals(TalbeVik.projectionModels[0])) {
				owner.console.status("4) REGISTER: mosaic registration: calculating final projective registration model parameters...");
				for (int frame = 0; frame < tabledata.length; frame++) {
					if ((Boolean) checkboxdata[frame][6] && (Boolean) mainTaskRegistrationResults[frame][0][4]) {
						owner.console.send("writeLineToConsoleString", 0, 0,
								"4) REGISTER: calculating final projective registration model parameters of frame "
								+ ((File) tabledata[frame][2]).getName(), null, 0, 0);
						talbeVik.Log.write("4) REGISTER: calculating final projective registration model parameters of frame "
								+ ((File) tabledata[frame][2]).getName());
						if (frame == referenceFrameIndex) {
							if (owner.multipleView | owner.precomputedDistortion) {
								if (isCancelled()) {
									return null;
								}
								Object[] transform1 = new Object[16];
								Object[] transform2 = new Object[16];
								if (coefficients[referenceFrameIndex].length == 20) {
									transform1[0] = "projective radialUndistortion undistortionTransformation";
								} else if (coefficients[referenceFrameIndex].length == 32) {
									transform1[0] = "projective radialTangentialUndistortion undistortionTransformation";
								}
								transform1[1] = referenceWidth;
								transform1[2] = referenceHeight;
								transform1[3] = coefficients[referenceFrameIndex];
								transform1[4] = ArrayUtils.copyMatrix(identity);
								if (coefficients[referenceFrameIndex].length == 20) {
									transform2[0] = "projective radialUndistortion undistortionTransformation";
								} else if (coefficients[referenceFrameIndex].length == 32) {
									transform2[0] = "projective radialTangentialUndistortion undistortionTransformation";
								}
								transform2[1] = referenceWidth;
								transform2[2] = referenceHeight;
								transform2[3] = coefficients[referenceFrameIndex];
								transform2[4] = ArrayUtils.copyMatrix(identity);
								mainTaskRegistrationResults[frame][0][8] = transform1;
								mainTaskRegistrationResults[frame][0][9] = transform2;
								mainTaskRegistrationResults[frame][0][5] = "ref";
								mainTaskRegistrationResults[frame][0][10] = 0;
								mainTaskRegistrationResults[frame][0][11] = 0;
							} else {
								if (isCancelled()) {
									return null;
								}
								Object[] transform1 = new Object[16];
								Object[] transform2 = new Object[16];
								transform1[0] = "projective";
								transform1[1] = referenceWidth;
								transform1[2] = referenceHeight;
								transform1[4] = ArrayUtils.copyMatrix(identity);
								transform2[0] = "projective";
								transform2[1] = referenceWidth;
								transform2[2] = referenceHeight;
								transform2[4] = ArrayUtils.copyMatrix(identity);
								mainTaskRegistrationResults[frame][0][8] = transform1;
								mainTaskRegistrationResults[frame][0][9] = transform2;
								mainTaskRegistrationResults[frame][0][5] = "ref";
								mainTaskRegistrationResults[frame][0][10] = 0;
								mainTaskRegistrationResults[frame][0][11] = 0;
							}
						} else if (owner.multipleView | owner.precomputedDistortion) {
							if (isCancelled()) {
								return null;
							}
							Object[] transform1 = new Object[16];
							Object[] transform2 = new Object[16];
							if (coefficients[referenceFrameIndex].length == 20) {
								transform1[0] = "projective radialUndistortion undistortionTransformation";
							} else if (coefficients[referenceFrameIndex].length == 32) {
								transform1[0] = "projective radialTangentialUndistortion undistortionTransformation";
							}
							transform1[1] = referenceWidth;
							transform1[2] = referenceHeight;
							transform1[3] = coefficients[frame];
							// Each step is fitted on undistorted points: the source row's points
							// use its own coefficients and the targets use the next row's
							// coefficients.
							if (!mosaicSolved) {
								// chain the homographies along the path to the reference frame
								int[] path = paths[frame];
								double[][] homography = null;
								double error = 0.0;
								int matches = 0;
								for (int k = 0; k < path.length; k++) {
									if (k == 0) {
										double[][] from = new double[((double[][]) mainTaskRegistrationResults[frame][0][0]).length][2];
										RadialUndistortion.undistort(coefficients[frame], (double[][]) mainTaskRegistrationResults[frame][0][0], from);
										double[][] to = new double[((double[][]) mainTaskRegistrationResults[frame][0][1]).length][2];
										RadialUndistortion.undistort(coefficients[path[k]], (double[][]) mainTaskRegistrationResults[frame][0][1], to);
										double[][] step = PointTransform.fitProjection(from, to);
										double[][] transformed = new double[from.length][2];
										PointTransform.transform(step, from, transformed);
										double stepError = GridUtils.meanDistance(transformed, to);
										matches = transformed.length;
										homography = step;
										error = stepError;
									} else {
										double[][] from = new double[((double[][]) mainTaskRegistrationResults[path[k - 1]][0][0]).length][2];
										RadialUndistortion.undistort(coefficients[path[k - 1]], (double[][]) mainTaskRegistrationResults[path[k - 1]][0][0], from);
										double[][] to = new double[((double[][]) mainTaskRegistrationResults[path[k - 1]][0][1]).length][2];
										RadialUndistortion.undistort(coefficients[path[k]], (double[][]) mainTaskRegistrationResults[path[k - 1]][0][1], to);
										double[][] step = PointTransform.fitProjection(from, to);
										double[][] transformed = new double[from.length][2];
										PointTransform.transform(step, from, transformed);
										double stepError = GridUtils.meanDistance(transformed, to);
										int stepMatches = transformed.length;
										homography = ArrayUtils.multiply(step, homography, null, false, false, false);
										// Step errors combine as a root sum of squares, and match
										// counts are summed. Steps with errors 0.3 and 0.4 and 120
										// and 80 matches give an error of 0.5 and an average of
										// (120 + 80) / 2 = 100 matches.
										error = Math.sqrt(error * error + stepError * stepError);
										matches += stepMatches;
									}
								}
								transform1[4] = homography;
								// averageMatches is integer division, so 201 matches over 2 steps
								// give 100.
								int averageMatches = matches / path.length;
								if (coefficients[referenceFrameIndex].length == 20) {
									transform2[0] = "projective radialUndistortion undistortionTransformation";
								} else if (coefficients[referenceFrameIndex].length == 32) {
									transform2[0] = "projective radialTangentialUndistortion undistortionTransformation";
								}
								transform2[1] = referenceWidth;
								transform2[2] = referenceHeight;
								transform2[3] = coefficients[frame];
								// transform2 is the reverse fit, from the frame points moved by
								// the chained homography back to the frame points.
								double[][] from = new double[((double[][]) mainTaskRegistrationResults[frame][0][0]).length][2];
								RadialUndistortion.undistort(coefficients[frame], (double[][]) mainTaskRegistrationResults[frame][0][0], from);
								double[][] transformed = new double[from.length][2];
								PointTransform.transform(homography, from, transformed);
								transform2[4] = PointTransform.fitProjection(transformed, from);
								mainTaskRegistrationResults[frame][0][8] = transform1;
								mainTaskRegistrationResults[frame][0][9] = transform2;
								mainTaskRegistrationResults[frame][0][5] = TalbeVik.errorFormat.format(error) + " - " + averageMatches;
								mainTaskRegistrationResults[frame][0][10] = error;
								mainTaskRegistrationResults[frame][0][11] = averageMatches;
							} else {
								// The joint solution supplies the homography, and its single error
								// and match count are shown for every frame, with "mosaic" in
								// front.
								double[][] homography = mosaicHomographies[frame];
								transform1[4] = homography;
								int matches = mosaicMatches;
								double error = mosaicError;
								if (coefficients[referenceFrameIndex].length == 20) {
									transform2[0] = "projective radialUndistortion undistortionTransformation";
								} else if (coefficients[referenceFrameIndex].length == 32) {
									transform2[0] = "projective radialTangentialUndistortion undistortionTransformation";
								}
								transform2[1] = referenceWidth;
								transform2[2] = referenceHeight;
								transform2[3] = coefficients[frame];
								double[][] from = new double[((double[][]) mainTaskRegistrationResults[frame][0][0]).length][2];
								RadialUndistortion.undistort(coefficients[frame], (double[][]) mainTaskRegistrationResults[frame][0][0], from);
								double[][] transformed = new double[from.length][2];
								PointTransform.transform(homography, from, transformed);
								transform2[4] = PointTransform.fitProjection(transformed, from);
								mainTaskRegistrationResults[frame][0][8] = transform1;
								mainTaskRegistrationResults[frame][0][9] = transform2;
								mainTaskRegistrationResults[frame][0][5] = "mosaic " + TalbeVik.errorFormat.format(error) + " - " + matches;
								mainTaskRegistrationResults[frame][0][10] = error;
								mainTaskRegistrationResults[frame][0][11] = matches;
							}
						} else {
							if (isCancelled()) {
								return null;
							}
							Object[] transform1 = new Object[16];
							Object[] transform2 = new Object[16];
							transform1[0] = "projective";
							transform1[1] = referenceWidth;
							transform1[2] = referenceHeight;
							// Without distortion the same chain is built on the raw matched
							// points.
							if (!mosaicSolved) {
								int[] path = paths[frame];
								double[][] homography = null;
								double error = 0.0;
								int matches = 0;
								for (int k = 0; k < path.length; k++) {
									if (k == 0) {
										double[][] step = PointTransform.fitProjection((double[][]) mainTaskRegistrationResults[frame][0][0],
												(double[][]) mainTaskRegistrationResults[frame][0][1]);
										double[][] transformed = new double[((double[][]) mainTaskRegistrationResults[frame][0][0]).length][2];
										PointTransform.transform(step, (double[][]) mainTaskRegistrationResults[frame][0][0], transformed);
										double stepError = GridUtils.meanDistance(transformed, (double[][]) mainTaskRegistrationResults[frame][0][1]);
										matches = transformed.length;
										homography = step;
										error = stepError;
									} else {
										double[][] step = PointTransform.fitProjection((double[][]) mainTaskRegistrationResults[path[k - 1]][0][0],
												(double[][]) mainTaskRegistrationResults[path[k - 1]][0][1]);
										double[][] transformed = new double[((double[][]) mainTaskRegistrationResults[path[k - 1]][0][0]).length][2];
										PointTransform.transform(step, (double[][]) mainTaskRegistrationResults[path[k - 1]][0][0], transformed);
										double stepError = GridUtils.meanDistance(transformed, (double[][]) mainTaskRegistrationResults[path[k - 1]][0][1]);
										int stepMatches = transformed.length;
										homography = ArrayUtils.multiply(step, homography, null, false, false, false);
										error = Math.sqrt(error * error + stepError * stepError);
										matches += stepMatches;
									}
								}
								transform1[4] = homography;
								int averageMatches = matches / path.length;
								transform2[0] = "projective";
								transform2[1] = referenceWidth;
								transform2[2] = referenceHeight;
								double[][] transformed = new double[((double[][]) mainTaskRegistrationResults[frame][0][0]).length][2];
								PointTransform.transform(homography, (double[][]) mainTaskRegistrationResults[frame][0][0], transformed);
								transform2[4] = PointTransform.fitProjection(transformed, (double[][]) mainTaskRegistrationResults[frame][0][0]);
								mainTaskRegistrationResults[frame][0][8] = transform1;
								mainTaskRegistrationResults[frame][0][9] = transform2;
								mainTaskRegistrationResults[frame][0][5] = TalbeVik.errorFormat.format(error) + " - " + averageMatches;
								mainTaskRegistrationResults[frame][0][10] = error;
								mainTaskRegistrationResults[frame][0][11] = averageMatches;
							} else {
								double[][] homography = mosaicHomographies[frame];
								transform1[4] = homography;
								int matches = mosaicMatches;
								double error = mosaicError;
								transform2[0] = "projective";
								transform2[1] = referenceWidth;
								transform2[2] = referenceHeight;
								double[][] transformed = new double[((double[][]) mainTaskRegistrationResults[frame][0][0]).length][2];
								PointTransform.transform(homography, (double[][]) mainTaskRegistrationResults[frame][0][0], transformed);
								transform2[4] = PointTransform.fitProjection(transformed, (double[][]) mainTaskRegistrationResults[frame][0][0]);
								mainTaskRegistrationResults[frame][0][8] = transform1;
								mainTaskRegistrationResults[frame][0][9] = transform2;
								mainTaskRegistrationResults[frame][0][5] = "mosaic " + TalbeVik.errorFormat.format(error) + " - " + matches;
								mainTaskRegistrationResults[frame][0][10] = error;
								mainTaskRegistrationResults[frame][0][11] = matches;
							}
						}
					}
					if (isCancelled()) {
						return null;
					}
					setProgress(Math.min((int) (85.0 + 10.0 * ((frame + 1.0) / tabledata.length)), 100));
				}
			} else if (owner.projectionModel.equals(TalbeVik.projectionModels[1])) {
				owner.console.status("4) REGISTER: mosaic registration: calculating final calibrated projective registration model parameters...");
				// For each step the estimate and alignment workers find the rotation between
				// consecutive rows on the path. Rotations and step homographies are multiplied
				// along the path, and the target camera is that of the path's last row, the
				// reference.
				frames: for (int frame = 0; frame < tabledata.length; frame++) {
					if ((Boolean) checkboxdata[frame][6] && (Boolean) mainTaskRegistrationResults[frame][0][4]) {
						owner.console.send("writeLineToConsoleString", 0, 0,
								"4) REGISTER: calculating final calibrated projective registration model parameters of frame "
								+ ((File) tabledata[frame][2]).getName(), null, 0, 0);
						talbeVik.Log.write("4) REGISTER: calculating final calibrated projective registration model parameters of frame "
								+ ((File) tabledata[frame][2]).getName());
						if (frame == referenceFrameIndex) {
							if (owner.multipleView | owner.precomputedDistortion) {
								if (isCancelled()) {
									return null;
								}
								Object[] transform1 = new Object[16];
								Object[] transform2 = new Object[16];
								transform1[0] = "calibratedProjective radialUndistortion undistortionTransformation";
								transform1[1] = referenceWidth;
								transform1[2] = referenceHeight;
								transform1[3] = coefficients[referenceFrameIndex];
								double[][] rotation = ArrayUtils.identity(3);
								double[][] targetCamera = distortionMatrices[referenceFrameIndex];
								double[][] sourceCamera = distortionMatrices[referenceFrameIndex];
								double[][] sourceCameraInverse = ArrayUtils.invert(sourceCamera);
								double[][] targetCameraInverse = ArrayUtils.invert(targetCamera);
								if (sourceCameraInverse == null || targetCameraInverse == null) {
									mainTaskRegistrationResults[frame][0][0] = "-";
									mainTaskRegistrationResults[frame][0][1] = "-";
									mainTaskRegistrationResults[frame][0][2] = "notRegisteredString";
									mainTaskRegistrationResults[frame][0][3] = new File("");
									mainTaskRegistrationResults[frame][0][4] = false;
									mainTaskRegistrationResults[frame][0][5] = "N/A";
									continue;
								}
								double[][] skewRotMatrix = ArrayUtils.multiply(targetCamera,
										ArrayUtils.multiply(rotation, sourceCameraInverse, null, false, false, false),
										null, false, false, false);
								transform1[4] = skewRotMatrix;
								double[][] referenceCamera = distortionMatrices[referenceFrameIndex];
								double focalLength = 1.0 / (Math.atan(1.0
										/ Math.sqrt((referenceCamera[0][0] * referenceCamera[0][0] + referenceCamera[1][1] * referenceCamera[1][1]) / 2.0))
										/ 6.283185307179586 * 360.0);
								transform1[8] = sourceCamera;
								transform1[9] = sourceCameraInverse;
								transform1[10] = rotation;
								transform1[11] = targetCamera;
								transform1[12] = focalLength;
								transform1[13] = targetCameraInverse;
								transform2[0] = "calibratedProjective radialUndistortion undistortionTransformation";
								transform2[1] = referenceWidth;
								transform2[2] = referenceHeight;
								transform2[3] = coefficients[referenceFrameIndex];
								transform2[4] = skewRotMatrix;
								transform2[8] = sourceCamera;
								transform2[9] = sourceCameraInverse;
								transform2[10] = rotation;
								transform2[11] = targetCamera;
								transform2[12] = focalLength;
								transform2[13] = targetCameraInverse;
								mainTaskRegistrationResults[frame][0][8] = transform1;
								mainTaskRegistrationResults[frame][0][9] = transform2;
								mainTaskRegistrationResults[frame][0][5] = "ref";
							}
						} else if (owner.multipleView | owner.precomputedDistortion) {
							Object[] transform1 = new Object[16];
							Object[] transform2 = new Object[16];
							transform1[0] = "calibratedProjective radialUndistortion undistortionTransformation";
							transform1[1] = referenceWidth;
							transform1[2] = referenceHeight;
							if (!mosaicSolved) {
								transform1[3] = coefficients[frame];
								// chain the camera rotations along the path to the reference frame
								int[] path = paths[frame];
								double[][] homography = null;
								double[][] referenceCamera = distortionMatrices[referenceFrameIndex];
								double focalLength = 1.0 / (Math.atan(1.0
										/ Math.sqrt((referenceCamera[0][0] * referenceCamera[0][0] + referenceCamera[1][1] * referenceCamera[1][1]) / 2.0))
										/ 6.283185307179586 * 360.0);
								// The source camera comes from the first step and the target
								// camera from the last. For a path of length 1 both are set in the
								// same step.
								double[][] sourceCamera = null;
								double[][] sourceCameraInverse = null;
								double[][] rotation = null;
								double[][] targetCamera = null;
								double[][] targetCameraInverse = null;
								double error = 0.0;
								int matches = 0;
								for (int k = 0; k < path.length; k++) {
									if (k == 0) {
										double[][] from = new double[((double[][]) mainTaskRegistrationResults[frame][0][0]).length][2];
										RadialUndistortion.undistort(coefficients[frame], (double[][]) mainTaskRegistrationResults[frame][0][0], from);
										double[][] to = new double[((double[][]) mainTaskRegistrationResults[frame][0][1]).length][2];
										RadialUndistortion.undistort(coefficients[path[k]], (double[][]) mainTaskRegistrationResults[frame][0][1], to);
										double[] estimate = null;
										TwoViewNotSameCameraRotationAlignmentEstimateWorker estimateWorker = new TwoViewNotSameCameraRotationAlignmentEstimateWorker(
												from, to, distortionMatrices[frame], distortionMatrices[path[k]]);
										MainFrame.rotationExecutor.submit(estimateWorker);
										while (!estimateWorker.isDone()) {
											try {
												Thread.sleep(1L);
											} catch (InterruptedException e) {}
											if (owner.console.stopRequested()) {
												cancel(true);
											}
											if (isCancelled()) {
												estimateWorker.cancel(true);
												return null;
											}
										}
										try {
											estimate = estimateWorker.get();
										} catch (InterruptedException e) {
											cancel(true);
										} catch (ExecutionException e) {
											ErrorReporter.report(e, new String("TwoViewNotSameCameraRotationAlignmentEstimateWorker"));
											cancel(true);
										} catch (CancellationException e) {
											cancel(true);
										}
										double[] parameters = null;
										TwoViewNotSameCameraRotationAlignmentWorker alignWorker = new TwoViewNotSameCameraRotationAlignmentWorker(
												from, to, referenceWidth, referenceHeight, distortionMatrices[frame],
												distortionMatrices[path[k]], estimate);
										MainFrame.rotationExecutor.submit(alignWorker);
										while (!alignWorker.isDone()) {
											try {
												Thread.sleep(1L);
											} catch (InterruptedException e) {}
											if (owner.console.stopRequested()) {
												cancel(true);
											}
											if (isCancelled()) {
												alignWorker.cancel(true);
												return null;
											}
										}
										try {
											parameters = alignWorker.get();
										} catch (InterruptedException e) {
											cancel(true);
										} catch (ExecutionException e) {
											ErrorReporter.report(e, new String("TwoViewNotSameCameraRotationAlignmentWorker"));
											cancel(true);
										} catch (CancellationException e) {
											cancel(true);
										}
										double[][] stepRotation = RotationMatrices.toMatrix(parameters);
										double[][] stepTarget = distortionMatrices[path[k]];
										double[][] stepSource = distortionMatrices[frame];
										double[][] stepSourceInverse = ArrayUtils.invert(stepSource);
										if (stepSourceInverse == null) {
											mainTaskRegistrationResults[frame][0][0] = "-";
											mainTaskRegistrationResults[frame][0][1] = "-";
											mainTaskRegistrationResults[frame][0][2] = "notRegisteredString";
											mainTaskRegistrationResults[frame][0][3] = new File("");
											mainTaskRegistrationResults[frame][0][4] = false;
											mainTaskRegistrationResults[frame][0][5] = "N/A";
											continue frames;
										}
										double[][] stepHomography = ArrayUtils.multiply(stepTarget,
												ArrayUtils.multiply(stepRotation, stepSourceInverse, null, false, false, false),
												null, false, false, false);
										double[][] projected = new double[from.length][2];
										PointTransform.transform(stepHomography, from, projected);
										double stepError = GridUtils.meanDistance(projected, to);
										// The first step sets matches to its own count, later
										// steps add theirs, and the total is divided by the path
										// length below.
										matches = projected.length;
										sourceCamera = stepSource;
										sourceCameraInverse = stepSourceInverse;
										if (k == path.length - 1) {
											targetCamera = stepTarget;
											targetCameraInverse = ArrayUtils.invert(targetCamera);
											if (targetCameraInverse == null) {
												mainTaskRegistrationResults[frame][0][0] = "-";
												mainTaskRegistrationResults[frame][0][1] = "-";
												mainTaskRegistrationResults[frame][0][2] = "notRegisteredString";
												mainTaskRegistrationResults[frame][0][3] = new File("");
												mainTaskRegistrationResults[frame][0][4] = false;
												mainTaskRegistrationResults[frame][0][5] = "N/A";
												continue frames;
											}
										}
										rotation = stepRotation;
										homography = stepHomography;
										error = stepError;
									} else {
										double[][] from = new double[((double[][]) mainTaskRegistrationResults[path[k - 1]][0][0]).length][2];
										RadialUndistortion.undistort(coefficients[path[k - 1]], (double[][]) mainTaskRegistrationResults[path[k - 1]][0][0], from);
										double[][] to = new double[((double[][]) mainTaskRegistrationResults[path[k - 1]][0][1]).length][2];
										RadialUndistortion.undistort(coefficients[path[k]], (double[][]) mainTaskRegistrationResults[path[k - 1]][0][1], to);
										double[] estimate = null;
										TwoViewNotSameCameraRotationAlignmentEstimateWorker estimateWorker = new TwoViewNotSameCameraRotationAlignmentEstimateWorker(
												from, to, distortionMatrices[path[k - 1]], distortionMatrices[path[k]]);
										MainFrame.rotationExecutor.submit(estimateWorker);
										while (!estimateWorker.isDone()) {
											try {
												Thread.sleep(1L);
											} catch (InterruptedException e) {}
											if (owner.console.stopRequested()) {
												cancel(true);
											}
											if (isCancelled()) {
												estimateWorker.cancel(true);
												return null;
											}
										}
										try {
											estimate = estimateWorker.get();
										} catch (InterruptedException e) {
											cancel(true);
										} catch (ExecutionException e) {
											ErrorReporter.report(e, new String("TwoViewNotSameCameraRotationAlignmentEstimateWorker"));
											cancel(true);
										} catch (CancellationException e) {
											cancel(true);
										}
										double[] parameters = null;
										TwoViewNotSameCameraRotationAlignmentWorker alignWorker = new TwoViewNotSameCameraRotationAlignmentWorker(
												from, to, referenceWidth, referenceHeight, distortionMatrices[path[k - 1]],
												distortionMatrices[path[k]], estimate);
										MainFrame.rotationExecutor.submit(alignWorker);
										while (!alignWorker.isDone()) {
											try {
												Thread.sleep(1L);
											} catch (InterruptedException e) {}
											if (owner.console.stopRequested()) {
												cancel(true);
											}
											if (isCancelled()) {
												alignWorker.cancel(true);
												return null;
											}
										}
										try {
											parameters = alignWorker.get();
										} catch (InterruptedException e) {
											cancel(true);
										} catch (ExecutionException e) {
											ErrorReporter.report(e, new String("TwoViewNotSameCameraRotationAlignmentWorker"));
											cancel(true);
										} catch (CancellationException e) {
											cancel(true);
										}
										double[][] stepRotation = RotationMatrices.toMatrix(parameters);
										double[][] stepTarget = distortionMatrices[path[k]];
										double[][] stepSourceInverse = ArrayUtils.invert(distortionMatrices[path[k - 1]]);
										if (stepSourceInverse == null) {
											mainTaskRegistrationResults[frame][0][0] = "-";
											mainTaskRegistrationResults[frame][0][1] = "-";
											mainTaskRegistrationResults[frame][0][2] = "notRegisteredString";
											mainTaskRegistrationResults[frame][0][3] = new File("");
											mainTaskRegistrationResults[frame][0][4] = false;
											mainTaskRegistrationResults[frame][0][5] = "N/A";
											continue frames;
										}
										double[][] stepHomography = ArrayUtils.multiply(stepTarget,
												ArrayUtils.multiply(stepRotation, stepSourceInverse, null, false, false, false),
												null, false, false, false);
										double[][] projected = new double[from.length][2];
										PointTransform.transform(stepHomography, from, projected);
										double stepError = GridUtils.meanDistance(projected, to);
										int stepMatches = projected.length;
										rotation = ArrayUtils.multiply(stepRotation, rotation, null, false, false, false);
										homography = ArrayUtils.multiply(stepHomography, homography, null, false, false, false);
										error = Math.sqrt(error * error + stepError * stepError);
										matches += stepMatches;
										if (k == path.length - 1) {
											targetCamera = stepTarget;
											targetCameraInverse = ArrayUtils.invert(targetCamera);
											if (targetCameraInverse == null) {
												mainTaskRegistrationResults[frame][0][0] = "-";
												mainTaskRegistrationResults[frame][0][1] = "-";
												mainTaskRegistrationResults[frame][0][2] = "notRegisteredString";
												mainTaskRegistrationResults[frame][0][3] = new File("");
												mainTaskRegistrationResults[frame][0][4] = false;
												mainTaskRegistrationResults[frame][0][5] = "N/A";
												continue frames;
											}
										}
									}
								}
								transform1[4] = homography;
								transform1[8] = sourceCamera;
								transform1[9] = sourceCameraInverse;
								transform1[10] = rotation;
								transform1[11] = targetCamera;
								transform1[12] = focalLength;
								transform1[13] = targetCameraInverse;
								int averageMatches = matches / path.length;
								transform2[0] = "calibratedProjective radialUndistortion undistortionTransformation";
								transform2[1] = referenceWidth;
								transform2[2] = referenceHeight;
								transform2[3] = coefficients[frame];
								// transform2 is K_frame * R^-1 * K_target^-1. If either the
								// rotation or the target camera fails to invert, the row is marked
								// not registered.
								double[][] inverseRotation = ArrayUtils.invert(rotation);
								if (inverseRotation == null) {
									mainTaskRegistrationResults[frame][0][0] = "-";
									mainTaskRegistrationResults[frame][0][1] = "-";
									mainTaskRegistrationResults[frame][0][2] = "notRegisteredString";
									mainTaskRegistrationResults[frame][0][3] = new File("");
									mainTaskRegistrationResults[frame][0][4] = false;
									mainTaskRegistrationResults[frame][0][5] = "N/A";
									continue;
								}
								transform2[8] = sourceCamera;
								transform2[9] = sourceCameraInverse;
								transform2[10] = inverseRotation;
								transform2[11] = targetCamera;
								transform2[12] = focalLength;
								transform2[13] = targetCameraInverse;
								double[][] targetInverse = ArrayUtils.invert(targetCamera);
								if (targetInverse == null) {
									mainTaskRegistrationResults[frame][0][0] = "-";
									mainTaskRegistrationResults[frame][0][1] = "-";
									mainTaskRegistrationResults[frame][0][2] = "notRegisteredString";
									mainTaskRegistrationResults[frame][0][3] = new File("");
									mainTaskRegistrationResults[frame][0][4] = false;
									mainTaskRegistrationResults[frame][0][5] = "N/A";
									continue;
								}
								transform2[4] = ArrayUtils.multiply(sourceCamera,
										ArrayUtils.multiply(inverseRotation, targetInverse, null, false, false, false),
										null, false, false, false);
								mainTaskRegistrationResults[frame][0][8] = transform1;
								mainTaskRegistrationResults[frame][0][9] = transform2;
								mainTaskRegistrationResults[frame][0][5] = TalbeVik.errorFormat.format(error) + " - " + averageMatches;
								mainTaskRegistrationResults[frame][0][10] = error;
								mainTaskRegistrationResults[frame][0][11] = averageMatches;
							} else {
								// With a solved mosaic the rotation comes from the joint task, and
								// the transform is built as K_ref * R * K_frame^-1 without
								// chaining.
								transform1[3] = coefficients[frame];
								double[][] referenceCamera = distortionMatrices[referenceFrameIndex];
								double focalLength = 1.0 / (Math.atan(1.0
										/ Math.sqrt((referenceCamera[0][0] * referenceCamera[0][0] + referenceCamera[1][1] * referenceCamera[1][1]) / 2.0))
										/ 6.283185307179586 * 360.0);
								double[][] targetCamera = distortionMatrices[referenceFrameIndex];
								double[][] sourceCamera = distortionMatrices[frame];
								double[][] sourceCameraInverse = ArrayUtils.invert(sourceCamera);
								double[][] targetCameraInverse = ArrayUtils.invert(targetCamera);
								if (sourceCameraInverse == null || targetCameraInverse == null) {
									mainTaskRegistrationResults[frame][0][0] = "-";
									mainTaskRegistrationResults[frame][0][1] = "-";
									mainTaskRegistrationResults[frame][0][2] = "notRegisteredString";
									mainTaskRegistrationResults[frame][0][3] = new File("");
									mainTaskRegistrationResults[frame][0][4] = false;
									mainTaskRegistrationResults[frame][0][5] = "N/A";
									continue;
								}
								double[][] rotation = mosaicRotations[frame];
								transform1[4] = ArrayUtils.multiply(targetCamera,
										ArrayUtils.multiply(rotation, sourceCameraInverse, null, false, false, false),
										null, false, false, false);
								transform1[8] = sourceCamera;
								transform1[9] = sourceCameraInverse;
								transform1[10] = rotation;
								transform1[11] = targetCamera;
								transform1[12] = focalLength;
								transform1[13] = targetCameraInverse;
								int matches = mosaicMatches;
								double error = mosaicError;
								transform2[0] = "calibratedProjective radialUndistortion undistortionTransformation";
								transform2[1] = referenceWidth;
								transform2[2] = referenceHeight;
								transform2[3] = coefficients[frame];
								double[][] inverseRotation = ArrayUtils.invert(rotation);
								if (inverseRotation == null) {
									mainTaskRegistrationResults[frame][0][0] = "-";
									mainTaskRegistrationResults[frame][0][1] = "-";
									mainTaskRegistrationResults[frame][0][2] = "notRegisteredString";
									mainTaskRegistrationResults[frame][0][3] = new File("");
									mainTaskRegistrationResults[frame][0][4] = false;
									mainTaskRegistrationResults[frame][0][5] = "N/A";
									continue;
								}
								transform2[8] = sourceCamera;
								transform2[9] = sourceCameraInverse;
								transform2[10] = inverseRotation;
								transform2[11] = targetCamera;
								transform2[12] = focalLength;
								transform2[13] = targetCameraInverse;
								double[][] targetInverse = ArrayUtils.invert(targetCamera);
								if (targetInverse == null) {
									mainTaskRegistrationResults[frame][0][0] = "-";
									mainTaskRegistrationResults[frame][0][1] = "-";
									mainTaskRegistrationResults[frame][0][2] = "notRegisteredString";
									mainTaskRegistrationResults[frame][0][3] = new File("");
									mainTaskRegistrationResults[frame][0][4] = false;
									mainTaskRegistrationResults[frame][0][5] = "N/A";
									continue;
								}
								transform2[4] = ArrayUtils.multiply(sourceCamera,
										ArrayUtils.multiply(inverseRotation, targetInverse, null, false, false, false),
										null, false, false, false);
								mainTaskRegistrationResults[frame][0][8] = transform1;
								mainTaskRegistrationResults[frame][0][9] = transform2;
								mainTaskRegistrationResults[frame][0][5] = "mosaic " + TalbeVik.errorFormat.format(error) + " - " + matches;
								mainTaskRegistrationResults[frame][0][10] = error;
								mainTaskRegistrationResults[frame][0][11] = matches;
							}
						}
					}
					if (isCancelled()) {
						return null;
					}
					setProgress(Math.min((int) (85.0 + 10.0 * ((frame + 1.0) / tabledata.length)), 100));
				}
			}
		} else if (owner.registrationMode.equals(TalbeVik.registrationModes[3])) {
			// NO REGISTRATION: identity for all selected frames
			mainTaskRegistrationResults = new Object[tabledata.length][1][16];
			owner.console.send("writeLineToConsoleString", 0, 0, "4) REGISTER: starting no registration mode...", null, 0, 0);
			owner.console.status("4) REGISTER: no registration mode");
			talbeVik.Log.write("4) REGISTER: no registration mode");
			referenceWidth = (Integer) checkboxdata[referenceFrameIndex][4];
			referenceHeight = (Integer) checkboxdata[referenceFrameIndex][5];
			for (int j = 0; j < tabledata.length; j++) {
				if ((Boolean) checkboxdata[j][6] && (Boolean) tabledata[j][0]) {
					mainTaskRegistrationResults[j][0][0] = null;
					mainTaskRegistrationResults[j][0][1] = null;
					if (j == referenceFrameIndex) {
						mainTaskRegistrationResults[j][0][2] = "referenceFrameString";
					} else {
						mainTaskRegistrationResults[j][0][2] = "registerFrameString";
					}
					mainTaskRegistrationResults[j][0][3] = tabledata[j][2];
					mainTaskRegistrationResults[j][0][4] = true;
					mainTaskRegistrationResults[j][0][5] = "N/A";
					mainTaskRegistrationResults[j][0][15] = tabledata[referenceFrameIndex][2];
				} else {
					mainTaskRegistrationResults[j][0][0] = "-";
					mainTaskRegistrationResults[j][0][1] = "-";
					mainTaskRegistrationResults[j][0][2] = "notRegisteredString";
					mainTaskRegistrationResults[j][0][3] = new File("");
					mainTaskRegistrationResults[j][0][4] = false;
					mainTaskRegistrationResults[j][0][5] = "N/A";
				}
				if (isCancelled()) {
					return null;
				}
				setProgress(Math.min((int) (5.0 + 35.0 * ((j + 1.0) / tabledata.length)), 100));
			}
			for (int j = 0; j < tabledata.length; j++) {
				if ((Boolean) checkboxdata[j][6]) {
					if ((Boolean) mainTaskRegistrationResults[j][0][4]) {
						talbeVik.Log.write("4) REGISTER: setting 3x3 identity matrix as registration parameters for frame "
								+ ((File) tabledata[j][2]).getName());
						owner.console.send("writeLineToConsoleString", 0, 0,
								"4) REGISTER: setting 3x3 identity matrix as registration parameters for frame "
								+ ((File) tabledata[j][2]).getName(), null, 0, 0);
						if (isCancelled()) {
							return null;
						}
						Object[] transform1 = new Object[16];
						Object[] transform2 = new Object[16];
						transform1[0] = "projective";
						transform1[1] = referenceWidth;
						transform1[2] = referenceHeight;
						transform1[4] = ArrayUtils.copyMatrix(identity);
						transform2[0] = "projective";
						transform2[1] = referenceWidth;
						transform2[2] = referenceHeight;
						transform2[4] = ArrayUtils.copyMatrix(identity);
						mainTaskRegistrationResults[j][0][8] = transform1;
						mainTaskRegistrationResults[j][0][9] = transform2;
						mainTaskRegistrationResults[j][0][5] = "N/A";
						mainTaskRegistrationResults[j][0][10] = 0;
						mainTaskRegistrationResults[j][0][11] = 0;
					} else {
						mainTaskRegistrationResults[j][0][0] = "-";
						mainTaskRegistrationResults[j][0][1] = "-";
						mainTaskRegistrationResults[j][0][2] = "notRegisteredString";
						mainTaskRegistrationResults[j][0][3] = new File("");
						mainTaskRegistrationResults[j][0][4] = false;
						mainTaskRegistrationResults[j][0][5] = "N/A";
					}
				}
				if (isCancelled()) {
					return null;
				}
				setProgress(Math.min((int) (40.0 + 55.0 * ((j + 1.0) / tabledata.length)), 100));
			}
		}
		if (isCancelled()) {
			return null;
		}
		setProgress(Math.min(95, 100));
		// frame dimensions
		for (int j = 0; j < tabledata.length; j++) {
			if ((Boolean) checkboxdata[j][6]) {
				if (isCancelled()) {
					return null;
				}
				mainTaskRegistrationResults[j][0][6] = ((Integer) checkboxdata[j][4]).intValue();
				mainTaskRegistrationResults[j][0][7] = ((Integer) checkboxdata[j][5]).intValue();
			} else {
				mainTaskRegistrationResults[j][0][6] = 0;
				mainTaskRegistrationResults[j][0][7] = 0;
			}
		}
		// comet position x, y and detection flag per frame
		Object[][] cometPositions = null;
		// Comet detection runs for mode 2 only. It loads each registered light frame, finds the
		// comet, derives its motion and shifts both transforms so the stack follows the comet.
		if (owner.registrationMode.equals(TalbeVik.registrationModes[2])) {
			cometFuture = this;
			MainFrame.cometWorker = this;
			for (int j = 0; j < tabledata.length; j++) {
				if ((Boolean) checkboxdata[j][6]) {
					if (isCancelled()) {
						return null;
					}
					mainTaskRegistrationResults[j][0][6] = ((Integer) checkboxdata[j][4]).intValue();
					mainTaskRegistrationResults[j][0][7] = ((Integer) checkboxdata[j][5]).intValue();
				} else {
					mainTaskRegistrationResults[j][0][6] = 0;
					mainTaskRegistrationResults[j][0][7] = 0;
				}
			}
			// cometFrameIndex first counts the loaders created, which is the number of comet
			// frames. It is reset to 0 below and then numbers the frame being processed.
			Registration.cometFrameIndex = 0;
			GeneralImageLoader[] imageLoaders = new GeneralImageLoader[tabledata.length];
			for (int frame = 0; frame < tabledata.length; frame++) {
				// A loader is made only for light frames with both flags set that registered, and
				// every other row gets no comet position.
				if (((String) tabledata[frame][1]).contains(TalbeVik.frameTypes[0]) && (Boolean) tabledata[frame][0]
						&& (Boolean) checkboxdata[frame][6] && (Boolean) mainTaskRegistrationResults[frame][0][4]) {
					boolean hasDark = false;
					File darkFile = null;
					String darkInfo = null;
					boolean hasFlat = false;
					boolean flatNormalized = false;
					double[] flatWhiteBalance = null;
					File flatFile = null;
					String flatInfo = null;
					boolean hasFlatDark = false;
					File flatDarkFile = null;
					String flatDarkInfo = null;
					boolean hasBadPixelMap = false;
					File badPixelMapFile = null;
					String badPixelMapInfo = null;
					// MasterFrames.find gives the masters matched to this frame. Slots 1 and 2
					// hold the dark, 3 and 4 the flat, with its normalized flag at 9 and white
					// balance at 10, 5 and 6 the flat dark, and 7 and 8 the bad pixel map. A null
					// array or slot leaves that master off.
					Object[] masters = MasterFrames.find((File) tabledata[frame][2]);
					if (masters != null) {
						if (masters[1] != null) {
							darkFile = (File) masters[1];
							darkInfo = (String) masters[2];
							hasDark = true;
						}
						if (masters[3] != null) {
							flatFile = (File) masters[3];
							flatInfo = (String) masters[4];
							flatNormalized = (Boolean) masters[9];
							if (masters[10] != null) {
								flatWhiteBalance = (double[]) masters[10];
							}
							hasFlat = true;
						}
						if (masters[5] != null) {
							flatDarkFile = (File) masters[5];
							flatDarkInfo = (String) masters[6];
							hasFlatDark = true;
						}
						if (masters[7] != null) {
							badPixelMapFile = (File) masters[7];
							badPixelMapInfo = (String) masters[8];
							hasBadPixelMap = true;
						}
					}
					if (isCancelled()) {
						return null;
					}
					// Column 16 of the file table gives the key passed as the loader's first
					// argument.
					String frameKey = tabledata[frame][16].toString();
					int frameIndex = frame;
					ImageCache.current = null;
					String composeMode = TalbeVik.composeModeBox.getItemAt(TalbeVik.composeModeBox.getSelectedIndex());
					String compositionAction = "getComposition";
					String stretchMode = TalbeVik.stretchModes[2] + "-NUOS";
					String colorMode = TalbeVik.colorModeBox.getItemAt(TalbeVik.colorModeBox.getSelectedIndex());
					// The loader is only created here. It is started in the detection loop, so at
					// most the current frame and the next one are loading.
					imageLoaders[frame] = new GeneralImageLoader(frameKey, "linearImage", false, (File) tabledata[frame][2], owner.demosaicAlgorithm,
							owner.xTransDemosaic, owner.darkScaling, owner.flatCalibration, owner.biasMode, owner.badPixelMode,
							owner.hotPixelCorrection, false, hasFlat, flatFile, flatInfo, hasBadPixelMap, badPixelMapFile,
							badPixelMapInfo, hasDark, darkFile, darkInfo, hasFlatDark, flatDarkFile, flatDarkInfo, true,
							mainTaskRegistrationResults, frameIndex, null, TalbeVik.imageModes[0], null, owner.outputDataMode,
							false, false, 1.0, 1.0, null, false, MainFrame.loaderSettings, composeMode, stretchMode, colorMode,
							compositionAction, false, 0.0, TalbeVik.frameTypes[0], flatNormalized, flatWhiteBalance,
							owner.lensCorrection, owner.backgroundModel, owner.backgroundDegree, owner.neutralizeBackground,
							owner.gradientMode, owner.ditherCorrection, owner.colorSpace, owner.rowColumnCorrection,
							owner.adaptiveThreshold);
					Registration.cometFrameIndex++;
				}
			}
			cometPositions = new Object[tabledata.length][3];
			int cometFrameCount = Registration.cometFrameIndex;
			NumberFormat counterFormat = new DecimalFormat("0");
			// The counter width follows the frame count so the numbers line up: 25 comet frames
			// give "00", and frame 5 prints as 05. Counts of 10000 or more keep the plain pattern.
			if (Registration.cometFrameIndex >= 10 && Registration.cometFrameIndex < 100) {
				counterFormat = new DecimalFormat("00");
			} else if (Registration.cometFrameIndex >= 100 && Registration.cometFrameIndex < 1000) {
				counterFormat = new DecimalFormat("000");
			} else if (Registration.cometFrameIndex >= 1000 && Registration.cometFrameIndex < 10000) {
				counterFormat = new DecimalFormat("0000");
			}
			Registration.cometFrameIndex = 0;
			boolean loaderStarted = false;
			// previousBrightness and previousCometSize start at 0, so the first comet frame can
			// never pass the automatic acceptance test.
			double previousBrightness = 0.0;
			double[][] cometPatch = null;
			Object[] firstCometPatch = null;
			Object[] currentCometPatch = null;
			double[] sortedPatch = null;
			double background = 0.0;
			double cometSize = -1.0;
			double previousCometSize = 0.0;
			MainFrame.displayScale = 1.0;
			MainFrame.autoStretch = true;
			// The pattern has colons between the date parts. Time stamps are parsed only after "T"
			// becomes a space and "-" becomes ":", so ISO-style stamps fit it.
			SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
			Registration.cometReferencePatch = null;
			Registration.cometPatch = null;
			Registration.enlargeSearchArea(false);
			// the row of the frame whose comet patch the later frames are matched against, and the
			// row of the last comet frame before this one
			int templateFrame = -1;
			int previousCometFrame = -1;
			for (int frame = 0; frame < tabledata.length; frame++) {
				boolean forceManual = false;
				// Every row starts as not detected, so the backward searches below never meet a
				// null flag in an earlier row.
				cometPositions[frame][2] = false;
				if (((String) tabledata[frame][1]).contains(TalbeVik.frameTypes[0]) && (Boolean) tabledata[frame][0]
						&& (Boolean) checkboxdata[frame][6]) {
					if ((Boolean) mainTaskRegistrationResults[frame][0][4]) {
						MainFrame.skipCometDetection = false;
						// With verifyLastCometBox selected, the last comet frame is always shown
						// for a manual check.
						if (TalbeVik.verifyLastCometBox.isSelected() && Registration.cometFrameIndex == cometFrameCount - 1) {
							forceManual = true;
						}
						// The first loader is started once. After that each frame starts the next
						// existing loader after it, so one frame is preloaded while this one is
						// processed. Calling execute again on a SwingWorker that already started
						// does not run it a second time.
						if (imageLoaders[frame] != null && !loaderStarted) {
							imageLoaders[frame].execute();
							loaderStarted = true;
						}
						// preload the next light frame
						if (frame < tabledata.length - 1) {
							for (int next = frame + 1; next < tabledata.length; next++) {
								if (imageLoaders[next] != null) {
									imageLoaders[next].execute();
									break;
								}
							}
						}
						while (!imageLoaders[frame].isDone()) {
							try {
								Thread.sleep(1L);
							} catch (InterruptedException e) {}
							if (owner.console.stopRequested()) {
								cancel(true);
							}
							// On cancel, every loader still held is cancelled and the image view
							// and detection flags are cleared before returning; the same cleanup
							// repeats at each exit below.
							if (isCancelled()) {
								for (int k = 0; k < tabledata.length; k++) {
									if (imageLoaders[k] != null) {
										imageLoaders[k].cancel(true);
										imageLoaders[k] = null;
									}
								}
								MainFrame.imageViewActive = false;
								MainFrame.updateImageView();
								MainFrame.cometDetectionActive = false;
								return null;
							}
						}
						if (owner.console.stopRequested()) {
							cancel(true);
						}
						if (isCancelled()) {
							for (int k = 0; k < tabledata.length; k++) {
								if (imageLoaders[k] != null) {
									imageLoaders[k].cancel(true);
									imageLoaders[k] = null;
								}
							}
							MainFrame.imageViewActive = false;
							MainFrame.updateImageView();
							MainFrame.cometDetectionActive = false;
							return null;
						}
						Object[] loadedImage = null;
						try {
							loadedImage = imageLoaders[frame].get();
							// For a calibrated image, the white balance at index 42 of the loaded
							// data goes into column 10 of the frame data row with the same file
							// path.
							if (imageLoaders[frame].isCalibrated()) {
								double[] whiteBalance = null;
								if (loadedImage[42] != null) {
									whiteBalance = (double[]) loadedImage[42];
								}
								File file = imageLoaders[frame].getFile();
								int length = MainFrame.frameDataTable.length;
								for (int k = 0; k < length; k++) {
									File tableFile = (File) MainFrame.frameDataTable[k][0];
									if (file.toString().equals(tableFile.toString())) {
										MainFrame.frameDataTable[k][10] = whiteBalance;
										break;
									}
								}
							}
						} catch (InterruptedException e) {
							cancel(true);
						} catch (ExecutionException e) {
							ErrorReporter.report(e, new String("GeneralImageLoader"));
							cancel(true);
						} catch (CancellationException e) {
							cancel(true);
						}
						// The loader is dropped once its image has been read, so the cleanup loops
						// no longer cancel it.
						imageLoaders[frame] = null;
						if (owner.console.stopRequested()) {
							cancel(true);
						}
						if (isCancelled()) {
							for (int k = 0; k < tabledata.length; k++) {
								if (imageLoaders[k] != null) {
									imageLoaders[k].cancel(true);
									imageLoaders[k] = null;
								}
							}
							MainFrame.imageViewActive = false;
							MainFrame.updateImageView();
							MainFrame.cometDetectionActive = false;
							return null;
						}
						// writeLineToConsoleAndGetStartOfLastLineString starts a line that
						// replaceLastLineOfConsoleString later overwrites with the detection
						// result.
						String detectMessage = "4) REGISTER: trying to detect comet in frame " + (Registration.cometFrameIndex + 1) + " of " + cometFrameCount;
						owner.console.send("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, detectMessage, null, 0, 0);
						talbeVik.Log.writeProgress(detectMessage);
						int width = ((BufferedImage) loadedImage[1]).getRaster().getWidth();
						int height = ((BufferedImage) loadedImage[1]).getRaster().getHeight();
						int numBands = ((BufferedImage) loadedImage[1]).getRaster().getNumBands();
						// The patch sums all bands, so its top value is index 23 of the loaded
						// data times the band count: 65535 with 3 bands gives 196605.
						double maxPixelValue = (Double) loadedImage[23] * numBands;
						// predictPosition is set once per frame and cleared after the first
						// prediction, so later passes of the detection loop for this frame use the
						// user's selection.
						boolean predictPosition = true;
						boolean imageShown;
						// Later frames hide the view and are only shown again when their automatic
						// detection is not accepted.
						if (predictPosition && Registration.cometFrameIndex > 0) {
							// after the first frame the comet position is predicted
							imageShown = false;
							MainFrame.imageViewActive = false;
							MainFrame.updateImageView();
							if (!owner.console.silent) {
								MainFrame.repaintImage();
							}
							owner.console.hideImageView();
							int displayIndex = Registration.cometFrameIndex + 1;
							SwingUtilities.invokeLater(new CometFrameStartRunnable(this, displayIndex, cometFrameCount));
						} else {
							// the first frame is shown so the user can select the comet
							owner.console.showImageView();
							ViewerState.rendered = false;
							ImageViewerLoader.load(loadedImage);
							// The wait lasts until ViewerState.rendered, cleared just above,
							// becomes true again. An interrupt instead cancels the run.
							while (!ViewerState.rendered) {
								try {
									Thread.sleep(1L);
								} catch (InterruptedException e) {
									cancel(true);
									for (int k = 0; k < tabledata.length; k++) {
										if (imageLoaders[k] != null) {
											imageLoaders[k].cancel(true);
											imageLoaders[k] = null;
										}
									}
									MainFrame.imageViewActive = false;
									MainFrame.updateImageView();
									MainFrame.cometDetectionActive = false;
									return null;
								}
							}
							imageShown = true;
							int displayIndex = Registration.cometFrameIndex + 1;
							SwingUtilities.invokeLater(new CometFirstFrameRunnable(this, displayIndex, cometFrameCount));
						}
						if (owner.console.stopRequested()) {
							cancel(true);
						}
						if (isCancelled()) {
							for (int k = 0; k < tabledata.length; k++) {
								if (imageLoaders[k] != null) {
									imageLoaders[k].cancel(true);
									imageLoaders[k] = null;
								}
							}
							MainFrame.imageViewActive = false;
							MainFrame.updateImageView();
							MainFrame.cometDetectionActive = false;
							return null;
						}
						// The selection flags are cleared before the loop, so a box drawn on an
						// earlier frame is not taken for this one.
						MainFrame.imageViewActive = false;
						MainFrame.updateImageView();
						MainFrame.cometSelectionMade = false;
						MainFrame.cometDetectionActive = true;
						MainFrame.cometSelectionReset = false;
						MainFrame.cometMarked = false;
						// The loop runs until detection is accepted, which clears
						// cometDetectionActive, or until the user skips the frame. While it waits
						// for the user it spins with 1 ms pauses.
						detection: while (MainFrame.cometDetectionActive) {
							if (owner.console.stopRequested()) {
								cancel(true);
							}
							if (isCancelled()) {
								for (int k = 0; k < tabledata.length; k++) {
									if (imageLoaders[k] != null) {
										imageLoaders[k].cancel(true);
										imageLoaders[k] = null;
									}
								}
								MainFrame.imageViewActive = false;
								MainFrame.updateImageView();
								MainFrame.cometDetectionActive = false;
								return null;
							}
							if (!MainFrame.skipCometDetection) {
								// cometX and cometY of -1 mean no start position until a
								// prediction or a selection sets one.
								Registration.cometX = -1;
								Registration.cometY = -1;
								boolean positionPredicted = false;
								int lastDetected = -1;
								// The latest earlier row with a detection is the starting point
								// for the prediction.
								for (int k = frame - 1; k >= 0; k--) {
									if (cometPositions[k][2] != null && (Boolean) cometPositions[k][2]) {
										lastDetected = k;
										break;
									}
								}
								double predictedX = -1.0;
								double predictedY = -1.0;
								// The search box is placed at the last detected position or, with
								// shot times, extrapolated. From x 112 at 120 s with a speed of
								// 0.1 px/s, a frame at 240 s is searched at 112 + 120 * 0.1 = 124.
								if (predictPosition && lastDetected != -1) {
									Registration.cometX = (int) Math.round(((Double) cometPositions[lastDetected][0]).doubleValue());
									Registration.cometY = (int) Math.round(((Double) cometPositions[lastDetected][1]).doubleValue());
									if (Registration.useTimeShot) {
										// predict the position from the comet speed and the shot times
										double[] shotTimes = new double[cometPositions.length];
										double firstTime = 0.0;
										boolean timesValid = false;
										boolean timesRead = true;
										int firstDetected = cometPositions.length;
										int lastDetectedFrame = 0;
										int k = 0;
										// Shot times are read for all registered rows, including
										// later ones, since the current frame's time is needed.
										// The first and last detections so far give the speed.
										while (k < cometPositions.length) {
											if (cometPositions[k][2] != null && (Boolean) cometPositions[k][2]) {
												if (k < firstDetected) {
													firstDetected = k;
												}
												if (k > lastDetectedFrame) {
													lastDetectedFrame = k;
												}
											}
											// rows that are no registered frames (masters, other
											// kinds) have no shot time
											if (!Boolean.TRUE.equals(mainTaskRegistrationResults[k][0][4])) {
												k++;
												continue;
											}
											double exposure = (Double) tabledata[k][4];
											String dateTime = ((String) tabledata[k][5]).trim().replace("T", " ")
													.replace("-", ":");
											try {
												// As in the final refinement, a shot time is the
												// mid-exposure time relative to the first frame.
												shotTimes[k] = timeFormat.parse(dateTime).getTime() / 1000.0 + exposure / 2.0;
												if (firstTime == 0.0) {
													firstTime = shotTimes[k];
												}
												shotTimes[k] -= firstTime;
												k++;
												continue;
											} catch (ParseException e) {
												timesRead = false;
											}
											k++;
										}
										// A speed needs two different detections. With fewer, or
										// with an unreadable time, the search starts at the last
										// detected position.
										timesValid = timesRead && firstDetected < lastDetectedFrame;
										if (timesValid) {
											double speedX = ((Double) cometPositions[lastDetectedFrame][0] - (Double) cometPositions[firstDetected][0])
													/ (shotTimes[lastDetectedFrame] - shotTimes[firstDetected]);
											double speedY = ((Double) cometPositions[lastDetectedFrame][1] - (Double) cometPositions[firstDetected][1])
													/ (shotTimes[lastDetectedFrame] - shotTimes[firstDetected]);
											// This search stops at the same row as lastDetected,
											// so the shift is the time since the last detection
											// times the speed.
											for (int previous = frame - 1; previous >= 0; previous--) {
												if ((Boolean) cometPositions[previous][2]) {
													Registration.cometX = (int) Math.round(((Double) cometPositions[lastDetected][0]).doubleValue()
															+ (shotTimes[frame] - shotTimes[previous]) * speedX);
													Registration.cometY = (int) Math.round(((Double) cometPositions[lastDetected][1]).doubleValue()
															+ (shotTimes[frame] - shotTimes[previous]) * speedY);
													predictedX = Registration.cometX;
													predictedY = Registration.cometY;
													break;
												}
											}
										} else {
											Registration.cometX = (int) Math.round(((Double) cometPositions[lastDetected][0]).doubleValue());
											Registration.cometY = (int) Math.round(((Double) cometPositions[lastDetected][1]).doubleValue());
										}
									}
									predictPosition = false;
									positionPredicted = true;
									// The box is centred on the start position with cometBoxRadius
									// on each side. It counts as a selection, so the search below
									// runs without user input.
									MainFrame.cometBoxMinX = Registration.cometX - Registration.cometBoxRadius;
									MainFrame.cometBoxMaxX = Registration.cometX + Registration.cometBoxRadius;
									MainFrame.cometBoxMinY = Registration.cometY - Registration.cometBoxRadius;
									MainFrame.cometBoxMaxY = Registration.cometY + Registration.cometBoxRadius;
									MainFrame.cometSelectionMade = true;
								}
								if (MainFrame.cometSelectionMade) {
									if (!positionPredicted) {
										// A manual selection is searched within the user's box,
										// with the search area back to its first size.
										Registration.cometX = (MainFrame.cometBoxMinX + MainFrame.cometBoxMaxX) / 2;
										Registration.cometY = (MainFrame.cometBoxMinY + MainFrame.cometBoxMaxY) / 2;
										Registration.enlargeSearchArea(false);
									}
									int peakX = -1;
									int peakY = -1;
									double peakValue = -1.0;
									int boxMinX = -1;
									int boxMinY = -1;
									int boxMaxX = -1;
									int boxMaxY = -1;
									boolean searching = true;
									// A reset from the UI restarts the detection loop before any
									// search is made.
									if (MainFrame.cometSelectionReset) {
										MainFrame.cometSelectionReset = false;
										continue;
									}
									// the peak is searched within a box the user drew; a click (no box) marks the
									// centre, searched about as a predicted position is
									int[] drawnBox = !positionPredicted && MainFrame.cometBoxMaxX > MainFrame.cometBoxMinX && MainFrame.cometBoxMaxY > MainFrame.cometBoxMinY
											? new int[] { MainFrame.cometBoxMinX, MainFrame.cometBoxMaxX, MainFrame.cometBoxMinY, MainFrame.cometBoxMaxY } : null;
									boolean recentered = false;
									// Each pass sums the box, smooths it, finds the peak and
									// checks the result. The first pass only recentres the box on
									// the peak and searches again.
									while (searching) {
										if (Registration.cometFrameIndex == 0) {
											Registration.statusMessage = "Please wait, detecting comet size and position...";
											if (Registration.statusMessage.length() < 55) {
												for (int length = Registration.statusMessage.length(); length < 55; length++) {
													Registration.statusMessage = Registration.statusMessage + " ";
												}
											}
											SwingUtilities.invokeLater(new CometSizeMessageRunnable(this));
										} else {
											Registration.statusMessage = "Please wait, detecting comet position and movement...";
											if (Registration.statusMessage.length() < 55) {
												for (int length = Registration.statusMessage.length(); length < 55; length++) {
													Registration.statusMessage = Registration.statusMessage + " ";
												}
											}
											SwingUtilities.invokeLater(new CometMovementMessageRunnable(this));
										}
										TalbeVik.cometSelectButton.setEnabled(false);
										if (owner.console.stopRequested()) {
											cancel(true);
										}
										if (isCancelled()) {
											for (int k = 0; k < tabledata.length; k++) {
												if (imageLoaders[k] != null) {
													imageLoaders[k].cancel(true);
													imageLoaders[k] = null;
												}
											}
											MainFrame.imageViewActive = false;
											MainFrame.updateImageView();
											MainFrame.cometDetectionActive = false;
											return null;
										}
										// The box is clipped to the image: with radius 20 and
										// centre x 10, x runs from 0 to 30, so the patch is 31
										// wide instead of 41.
										boxMinX = Registration.cometX - Registration.cometBoxRadius;
										if (boxMinX < 0) {
											boxMinX = 0;
										}
										boxMaxX = Registration.cometX + Registration.cometBoxRadius;
										if (boxMaxX > width - 1) {
											boxMaxX = width - 1;
										}
										boxMinY = Registration.cometY - Registration.cometBoxRadius;
										if (boxMinY < 0) {
											boxMinY = 0;
										}
										boxMaxY = Registration.cometY + Registration.cometBoxRadius;
										if (boxMaxY > height - 1) {
											boxMaxY = height - 1;
										}
										int patchWidth = boxMaxX - boxMinX + 1;
										int patchHeight = boxMaxY - boxMinY + 1;
										// smoothed is a second buffer of the patch size that
										// receives the smoothed patch.
										cometPatch = new double[patchHeight][patchWidth];
										double[][] smoothed = new double[patchHeight][patchWidth];
										double[] values = new double[patchHeight * patchWidth];
										// sum all bands of the search box
										for (int y = boxMinY; y <= boxMaxY; y++) {
											// Each patch value is the sum of all bands at that
											// pixel, and values keeps a flat copy for the median.
											if (MainFrame.cometSelectionReset) {
												MainFrame.cometSelectionReset = false;
												continue detection;
											}
											for (int x = boxMinX; x <= boxMaxX; x++) {
												for (int band = 0; band < numBands; band++) {
													cometPatch[y - boxMinY][x - boxMinX] = cometPatch[y - boxMinY][x - boxMinX]
															+ ((BufferedImage) loadedImage[1]).getRaster()
															.getSampleDouble(x, y, band);
												}
												values[x - boxMinX + (y - boxMinY) * patchWidth] = cometPatch[y - boxMinY][x - boxMinX];
											}
										}
										// The median of the box is the background level used by
										// every later step.
										sortedPatch = ArraySorter.sort(values, sortedPatch);
										background = Statistics.median(sortedPatch, false);
										if (owner.console.stopRequested()) {
											cancel(true);
										}
										if (isCancelled()) {
											for (int k = 0; k < tabledata.length; k++) {
												if (imageLoaders[k] != null) {
													imageLoaders[k].cancel(true);
													imageLoaders[k] = null;
												}
											}
											MainFrame.imageViewActive = false;
											MainFrame.updateImageView();
											MainFrame.cometDetectionActive = false;
											return null;
										}
										if (MainFrame.cometSelectionReset) {
											MainFrame.cometSelectionReset = false;
											continue detection;
										}
										ArrayUtils.copyMatrixInto(cometPatch, smoothed);
										Registration.smoothPatch(cometPatch, patchWidth, patchHeight, Registration.smoothingRadius,
												Registration.smoothingSigma, Registration.smoothingIterations, smoothed);
										if (MainFrame.cometSelectionReset) {
											MainFrame.cometSelectionReset = false;
											continue detection;
										}
										if (owner.console.stopRequested()) {
											cancel(true);
										}
										if (isCancelled()) {
											for (int k = 0; k < tabledata.length; k++) {
												if (imageLoaders[k] != null) {
													imageLoaders[k].cancel(true);
													imageLoaders[k] = null;
												}
											}
											MainFrame.imageViewActive = false;
											MainFrame.updateImageView();
											MainFrame.cometDetectionActive = false;
											return null;
										}
										// The peak analyser returns brightness, peak x, peak y and
										// peak value. A peak at -1 falls back to the box centre.
										CometBrightnessAnalyser peakAnalyser = new CometBrightnessAnalyser(cometPatch, background, boxMinX,
												boxMaxX, boxMinY, boxMaxY, Registration.cometCoreRadius, true, 0.0, drawnBox);
										MainFrame.cometExecutor.submit(peakAnalyser);
										while (!peakAnalyser.isDone()) {
											try {
												Thread.sleep(1L);
											} catch (InterruptedException e) {
												cancel(true);
											}
											if (owner.console.stopRequested()) {
												cancel(true);
											}
											if (isCancelled()) {
												peakAnalyser.cancel(true);
												for (int k = 0; k < tabledata.length; k++) {
													if (imageLoaders[k] != null) {
														imageLoaders[k].cancel(true);
														imageLoaders[k] = null;
													}
												}
												MainFrame.imageViewActive = false;
												MainFrame.updateImageView();
												MainFrame.cometDetectionActive = false;
												return null;
											}
										}
										try {
											Object[] peak = peakAnalyser.get();
											owner.cometBrightness = (Double) peak[0];
											peakX = (Integer) peak[1];
											peakY = (Integer) peak[2];
											peakValue = (Double) peak[3];
											if (peakX == -1 || peakY == -1) {
												peakX = Registration.cometX;
												peakY = Registration.cometY;
											}
										} catch (InterruptedException e) {
											cancel(true);
										} catch (ExecutionException e) {
											ErrorReporter.report(e, new String("CometBrightnessAnalyser"));
											cancel(true);
										} catch (CancellationException e) {
											cancel(true);
										}
										if (owner.console.stopRequested()) {
											cancel(true);
										}
										if (isCancelled()) {
											for (int k = 0; k < tabledata.length; k++) {
												if (imageLoaders[k] != null) {
													imageLoaders[k].cancel(true);
													imageLoaders[k] = null;
												}
											}
											MainFrame.imageViewActive = false;
											MainFrame.updateImageView();
											MainFrame.cometDetectionActive = false;
											return null;
										}
										// The first pass always moves the box onto the peak and
										// searches again, so the size and outlier tests below run
										// on a box centred on the peak.
										if (!recentered) {
											// center the search box on the peak once and search again
											Registration.cometX = peakX;
											Registration.cometY = peakY;
											MainFrame.cometBoxMinX = Registration.cometX - Registration.cometBoxRadius;
											MainFrame.cometBoxMaxX = Registration.cometX + Registration.cometBoxRadius;
											MainFrame.cometBoxMinY = Registration.cometY - Registration.cometBoxRadius;
											MainFrame.cometBoxMaxY = Registration.cometY + Registration.cometBoxRadius;
											if (!owner.console.silent) {
												SwingUtilities.invokeLater(new CometBoxUpdateRunnable(this));
											}
											recentered = true;
											continue;
										}
										if (MainFrame.cometSelectionReset) {
											MainFrame.cometSelectionReset = false;
											continue detection;
										}
										int outlierCount = 0;
										// The second analyser is built with false and the
										// brightness just measured, and its result[0] is the
										// outlier count used in the acceptance test.
										CometBrightnessAnalyser outlierAnalyser = new CometBrightnessAnalyser(cometPatch, background, boxMinX,
												boxMaxX, boxMinY, boxMaxY, Registration.cometCoreRadius, false, owner.cometBrightness, drawnBox);
										MainFrame.cometExecutor.submit(outlierAnalyser);
										while (!outlierAnalyser.isDone()) {
											try {
												Thread.sleep(1L);
											} catch (InterruptedException e) {
												cancel(true);
											}
											if (owner.console.stopRequested()) {
												cancel(true);
											}
											if (isCancelled()) {
												outlierAnalyser.cancel(true);
												for (int k = 0; k < tabledata.length; k++) {
													if (imageLoaders[k] != null) {
														imageLoaders[k].cancel(true);
														imageLoaders[k] = null;
													}
												}
												MainFrame.imageViewActive = false;
												MainFrame.updateImageView();
												MainFrame.cometDetectionActive = false;
												return null;
											}
										}
										try {
											outlierCount = (Integer) (outlierAnalyser.get())[0];
										} catch (InterruptedException e) {
											cancel(true);
										} catch (ExecutionException e) {
											ErrorReporter.report(e, new String("CometBrightnessAnalyser"));
											cancel(true);
										} catch (CancellationException e) {
											cancel(true);
										}
										if (owner.console.stopRequested()) {
											cancel(true);
										}
										if (isCancelled()) {
											for (int k = 0; k < tabledata.length; k++) {
												if (imageLoaders[k] != null) {
													imageLoaders[k].cancel(true);
													imageLoaders[k] = null;
												}
											}
											MainFrame.imageViewActive = false;
											MainFrame.updateImageView();
											MainFrame.cometDetectionActive = false;
											return null;
										}
										// estimate the comet size from the half maximum crossings
										double halfMax = 0.5 * peakValue;
										double halfWidth = (patchWidth - 1) / 2;
										double halfHeight = (patchHeight - 1) / 2;
										double left = -halfWidth;
										double right = halfWidth;
										double top = -halfHeight;
										double bottom = halfHeight;
										// Each scan walks out from the peak until a value drops
										// below background plus half the peak value, then
										// interpolates between that sample and its neighbour
										// nearer the peak. Values 30 and 70 around a half maximum
										// of 50, with background 0, put the left crossing at the
										// lower sample's index plus 0.5.
										for (int k = 0; k < halfWidth; k++) {
											if (peakX - boxMinX - k > 0 && cometPatch[peakY - boxMinY][peakX - boxMinX - k] - background < halfMax) {
												left = peakX - boxMinX - k + (halfMax + background - cometPatch[peakY - boxMinY][peakX - boxMinX - k])
														/ (cometPatch[peakY - boxMinY][peakX - boxMinX - k + 1]
														- cometPatch[peakY - boxMinY][peakX - boxMinX - k]);
												break;
											}
										}
										// The right and bottom scans interpolate the same way from
										// the other side. A scan that finds no crossing leaves its
										// bound at the starting edge value.
										for (int k = 0; k < halfWidth; k++) {
											if (peakX - boxMinX + k < patchWidth && cometPatch[peakY - boxMinY][peakX - boxMinX + k] - background < halfMax) {
												right = peakX - boxMinX + k - 1 + (cometPatch[peakY - boxMinY][peakX - boxMinX + k - 1] - background - halfMax)
														/ (cometPatch[peakY - boxMinY][peakX - boxMinX + k - 1]
														- cometPatch[peakY - boxMinY][peakX - boxMinX + k]);
												break;
											}
										}
										for (int k = 0; k < halfHeight; k++) {
											if (peakY - boxMinY - k > 0 && cometPatch[peakY - boxMinY - k][peakX - boxMinX] - background < halfMax) {
												top = peakY - boxMinY - k + (halfMax + background - cometPatch[peakY - boxMinY - k][peakX - boxMinX])
														/ (cometPatch[peakY - boxMinY - k + 1][peakX - boxMinX]
														- cometPatch[peakY - boxMinY - k][peakX - boxMinX]);
												break;
											}
										}
										for (int k = 0; k < halfHeight; k++) {
											if (peakY - boxMinY + k < patchHeight && cometPatch[peakY - boxMinY + k][peakX - boxMinX] - background < halfMax) {
												bottom = peakY - boxMinY + k - 1 + (cometPatch[peakY - boxMinY + k - 1][peakX - boxMinX] - background - halfMax)
														/ (cometPatch[peakY - boxMinY + k - 1][peakX - boxMinX]
														- cometPatch[peakY - boxMinY + k][peakX - boxMinX]);
												break;
											}
										}
										// When all four crossings were found, the size is the mean
										// of the two widths: left 17.5, right 22.5, top 18 and
										// bottom 23 give (5 + 5) / 2 = 5. An impossible width
										// falls back to the whole patch, and a missing crossing
										// gives size 0, which fails the test below.
										if (left != -halfWidth && right != halfWidth && top != -halfHeight && bottom != halfHeight) {
											double sizeX = right - left;
											double sizeY = bottom - top;
											if (Double.isNaN(sizeX) || Double.isNaN(sizeY) || Double.isInfinite(sizeX)
													|| Double.isInfinite(sizeY) || sizeX < 0.0 || sizeY < 0.0) {
												double fallbackLeft = -halfWidth;
												double fallbackRight = halfWidth;
												double fallbackTop = -halfHeight;
												double fallbackBottom = halfHeight;
												sizeX = fallbackRight - fallbackLeft;
												sizeY = fallbackBottom - fallbackTop;
											}
											cometSize = (sizeX + sizeY) / 2.0;
										} else {
											cometSize = 0.0;
										}
										if (MainFrame.cometSelectionReset) {
											MainFrame.cometSelectionReset = false;
											continue detection;
										}
										if (owner.console.stopRequested()) {
											cancel(true);
										}
										if (isCancelled()) {
											for (int k = 0; k < tabledata.length; k++) {
												if (imageLoaders[k] != null) {
													imageLoaders[k].cancel(true);
													imageLoaders[k] = null;
												}
											}
											MainFrame.imageViewActive = false;
											MainFrame.updateImageView();
											MainFrame.cometDetectionActive = false;
											return null;
										}
										// A detection passes when at most 5% of the pixels inside
										// the core-radius border are outliers, the size is above 0
										// and at most maxCometSize, and the background is at most
										// 75% of the maximum value. For a 41 x 41 patch with core
										// radius 5 the area is 31 x 31 = 961, so 49 outliers fail.
										if (!((double) outlierCount / ((patchWidth - 2 * Registration.cometCoreRadius) * (patchHeight - 2 * Registration.cometCoreRadius)) > 0.05)
												&& !(cometSize > Registration.maxCometSize) && !(background > 0.75 * maxPixelValue) && cometSize != 0.0) {
											searching = false;
											continue;
										}
										// If the test fails, the code tries these in order: stop
										// when the core radius is already above 31, enlarge a search
										// area not drawn by the user once, and then force a manual check.
										if (Registration.cometCoreRadius > 31) {
											searching = false;
											continue;
										}
										if (drawnBox == null && !MainFrame.searchAreaEnlarged) {
											searching = true;
											// Enlarging happens once, until the user draws a new box,
											// tracked by searchAreaEnlarged.
											Registration.enlargeSearchArea(true);
											continue;
										}
										forceManual = true;
										searching = false;
									}
									// weighted centroid around the peak
									double sum = 0.0;
									double maxValue = 0.0;
									// The window holds centroidWindowSize squared samples, each
									// {dx, dy, value above background, peak x, peak y}.
									double[][] samples = new double[Registration.centroidWindowSize * Registration.centroidWindowSize][5];
									for (int dy = -Registration.centroidRadius; dy <= Registration.centroidRadius; dy++) {
										if (MainFrame.cometSelectionReset) {
											MainFrame.cometSelectionReset = false;
											continue detection;
										}
										if (owner.console.stopRequested()) {
											cancel(true);
										}
										if (isCancelled()) {
											for (int k = 0; k < tabledata.length; k++) {
												if (imageLoaders[k] != null) {
													imageLoaders[k].cancel(true);
													imageLoaders[k] = null;
												}
											}
											MainFrame.imageViewActive = false;
											MainFrame.updateImageView();
											MainFrame.cometDetectionActive = false;
											return null;
										}
										int rowOffset = (dy + Registration.centroidRadius) * Registration.centroidWindowSize;
										for (int dx = -Registration.centroidRadius; dx <= Registration.centroidRadius; dx++) {
											// index walks the window row by row: with radius 2 and
											// window size 5, dx -2, dy -2 is 0 and dx 2, dy 2 is
											// 24.
											int index = dx + Registration.centroidRadius + rowOffset;
											samples[index][0] = dx;
											samples[index][1] = dy;
											// A sample outside the patch, as by a peak at the edge of
											// the image, counts as background.
											int row = peakY - boxMinY + dy, column = peakX - boxMinX + dx;
											samples[index][2] = row >= 0 && column >= 0 && row < cometPatch.length && column < cometPatch[0].length
													? cometPatch[row][column] - background : 0.0;
											samples[index][3] = peakX;
											samples[index][4] = peakY;
											if (samples[index][2] > maxValue) {
												maxValue = samples[index][2];
											}
											sum += samples[index][2];
										}
									}
									// meanLevel is the mean sample as a fraction of the brightest
									// one, and only samples above it get any weight.
									double meanLevel = sum / samples.length / maxValue;
									if (MainFrame.cometSelectionReset) {
										MainFrame.cometSelectionReset = false;
										continue;
									}
									if (owner.console.stopRequested()) {
										cancel(true);
									}
									if (isCancelled()) {
										for (int k = 0; k < tabledata.length; k++) {
											if (imageLoaders[k] != null) {
												imageLoaders[k].cancel(true);
												imageLoaders[k] = null;
											}
										}
										MainFrame.imageViewActive = false;
										MainFrame.updateImageView();
										MainFrame.cometDetectionActive = false;
										return null;
									}
									int sampleCount = samples.length;
									double weightedX = 0.0;
									double weightedY = 0.0;
									double weightSum = 0.0;
									int usedSamples = 0;
									for (int k = 0; k < sampleCount; k++) {
										if (MainFrame.cometSelectionReset) {
											MainFrame.cometSelectionReset = false;
											continue detection;
										}
										if (owner.console.stopRequested()) {
											cancel(true);
										}
										if (isCancelled()) {
											for (int m = 0; m < tabledata.length; m++) {
												if (imageLoaders[m] != null) {
													imageLoaders[m].cancel(true);
													imageLoaders[m] = null;
												}
											}
											MainFrame.imageViewActive = false;
											MainFrame.updateImageView();
											MainFrame.cometDetectionActive = false;
											return null;
										}
										// A weight is the squared excess over the mean level. With
										// maximum 100 and meanLevel 0.3, a sample of 80 has level
										// 0.5 and weight 0.25, so bright core pixels dominate.
										double level = samples[k][2] / maxValue - meanLevel;
										if (level > 0.0) {
											double weight = level * level;
											weightSum += weight;
											weightedX += samples[k][0] * weight;
											weightedY += samples[k][1] * weight;
											usedSamples++;
										}
									}
									// The weighted mean offset, added to the peak, gives the
									// sub-pixel centroid.
									double offsetX = weightedX / weightSum;
									double offsetY = weightedY / weightSum;
									Registration.cometCentroidX = offsetX + peakX;
									Registration.cometCentroidY = offsetY + peakY;
									// The patch of the first comet frame detected, with its
									// centroid, becomes the template that later frames are
									// matched against.
									if (templateFrame == -1 || templateFrame == frame) {
										templateFrame = frame;
										// The template holds 11 entries, two more than a current
										// patch: the unrounded centroid sits at 9 and 10.
										firstCometPatch = new Object[11];
										firstCometPatch[0] = cometPatch;
										firstCometPatch[1] = boxMinX;
										firstCometPatch[2] = boxMaxX;
										firstCometPatch[3] = boxMinY;
										firstCometPatch[4] = boxMaxY;
										firstCometPatch[5] = (int) Math.round(Registration.cometCentroidX);
										firstCometPatch[6] = (int) Math.round(Registration.cometCentroidY);
										firstCometPatch[7] = background;
										firstCometPatch[8] = cometSize;
										firstCometPatch[9] = Registration.cometCentroidX;
										firstCometPatch[10] = Registration.cometCentroidY;
									} else {
										currentCometPatch = new Object[9];
										currentCometPatch[0] = cometPatch;
										currentCometPatch[1] = boxMinX;
										currentCometPatch[2] = boxMaxX;
										currentCometPatch[3] = boxMinY;
										currentCometPatch[4] = boxMaxY;
										currentCometPatch[5] = (int) Math.round(Registration.cometCentroidX);
										currentCometPatch[6] = (int) Math.round(Registration.cometCentroidY);
										currentCometPatch[7] = background;
										currentCometPatch[8] = cometSize;
									}
									cometPatch = null;
									// Matching runs in two stages. matchCometPatches with 1 and
									// true gives a first shift that moves the patch centre; a
									// second call with 10 and false refines it. The summed shift,
									// rounded by NumberRounding, is added to the patch centre as
									// it was before the first move.
									if (templateFrame != frame) {
										// refine the position by matching the comet patch with the first frame
										double[] shift = owner.matchCometPatches(firstCometPatch, currentCometPatch, 1, true);
										int patchX = (Integer) currentCometPatch[5];
										int patchY = (Integer) currentCometPatch[6];
										currentCometPatch[5] = (int) Math.round(patchX + shift[0]);
										currentCometPatch[6] = (int) Math.round(patchY + shift[1]);
										double[] refinement = owner.matchCometPatches(firstCometPatch, currentCometPatch, 10, false);
										shift[0] = NumberRounding.round(shift[0] + refinement[0]);
										shift[1] = NumberRounding.round(shift[1] + refinement[1]);
										double refinedX = patchX + shift[0];
										double refinedY = patchY + shift[1];
										Registration.cometCentroidX = refinedX;
										Registration.cometCentroidY = refinedY;
									}
									int markerX = (int) Math.round(Registration.cometCentroidX);
									int markerY = (int) Math.round(Registration.cometCentroidY);
									// The stored position is the centroid in this frame's pixels.
									// The true flag makes the row a starting point for later
									// predictions.
									cometPositions[frame][0] = Registration.cometCentroidX;
									cometPositions[frame][1] = Registration.cometCentroidY;
									cometPositions[frame][2] = true;
									MainFrame.cometBoxMinX = markerX - Registration.cometBoxRadius;
									MainFrame.cometBoxMaxX = markerX + Registration.cometBoxRadius;
									MainFrame.cometBoxMinY = markerY - Registration.cometBoxRadius;
									MainFrame.cometBoxMaxY = markerY + Registration.cometBoxRadius;
									MainFrame.cometMarked = true;
									if (!owner.console.silent) {
										SwingUtilities.invokeLater(new CometMarkerRunnable(this));
									}
									int previousDetected = -1;
									for (int k = frame - 1; k >= 0; k--) {
										if (cometPositions[k][2] != null && (Boolean) cometPositions[k][2]) {
											previousDetected = k;
											break;
										}
									}
									// previousDetected + 1 is 0 only when no earlier detection
									// exists; otherwise the delta is measured to that row.
									int nextIndex = previousDetected + 1;
									if (nextIndex != 0) {
										owner.cometDeltaX = Registration.cometCentroidX - (Double) cometPositions[nextIndex - 1][0];
										owner.cometDeltaY = Registration.cometCentroidY - (Double) cometPositions[nextIndex - 1][1];
										owner.cometStatus = "COMET:    X:" + TalbeVik.coordinateFormat.format(Registration.cometCentroidX) + " Y:"
												+ TalbeVik.coordinateFormat.format(Registration.cometCentroidY) + "    dX:"
												+ TalbeVik.coordinateFormat.format(owner.cometDeltaX) + " dY:"
												+ TalbeVik.coordinateFormat.format(owner.cometDeltaY);
										owner.cometStatusLog = "COMET:    X:" + TalbeVik.coordinateFormat.format(Registration.cometCentroidX) + " Y:"
												+ TalbeVik.coordinateFormat.format(Registration.cometCentroidY) + "    dX:"
												+ TalbeVik.coordinateFormat.format(owner.cometDeltaX) + " dY:"
												+ TalbeVik.coordinateFormat.format(owner.cometDeltaY);
									} else {
										owner.cometStatus = "COMET:    X:" + TalbeVik.coordinateFormat.format(Registration.cometCentroidX) + " Y:"
												+ TalbeVik.coordinateFormat.format(Registration.cometCentroidY);
										owner.cometStatusLog = "COMET:    X:" + TalbeVik.coordinateFormat.format(Registration.cometCentroidX) + " Y:"
												+ TalbeVik.coordinateFormat.format(Registration.cometCentroidY);
									}
									// The line started before loading is replaced by the detection
									// result, both in the console and in the log.
									String detectedMessage = "4) REGISTER: detected comet position and movement frame "
											+ counterFormat.format(Registration.cometFrameIndex + 1) + " of " + counterFormat.format(cometFrameCount) + " : " + owner.cometStatus;
									owner.console.send("replaceLastLineOfConsoleString", 0, 0, detectedMessage, null, 0, 0);
									talbeVik.Log.replaceLast(detectedMessage);
									int displayIndex = Registration.cometFrameIndex + 1;
									SwingUtilities.invokeLater(new CometDetectedRunnable(this, displayIndex, cometFrameCount));
									MainFrame.cometSelectionMade = false;
								}
								MainFrame.cometSelectionReset = false;
								TalbeVik.cometSelectButton.setEnabled(true);
								// For automatic acceptance, brightness must lie between just under
								// a tenth and 1.9 times the previous frame's value. With a
								// previous brightness of 200 that is about 20 to 380.
								double minBrightness = 0.09999999999999998 * previousBrightness;
								double maxBrightness = 1.9 * previousBrightness;
								if (owner.console.stopRequested()) {
									cancel(true);
								}
								if (isCancelled()) {
									for (int k = 0; k < tabledata.length; k++) {
										if (imageLoaders[k] != null) {
											imageLoaders[k].cancel(true);
											imageLoaders[k] = null;
										}
									}
									MainFrame.imageViewActive = false;
									MainFrame.updateImageView();
									MainFrame.cometDetectionActive = false;
									return null;
								}
								// Size must be within 25% of the previous size, so a previous size
								// of 8 allows more than 6 and less than 10.
								double minSize = 0.75 * previousCometSize;
								double maxSize = 1.25 * previousCometSize;
								// Movement is the step from the last detection or, after a
								// time-based prediction, the distance from the predicted point.
								// Either way it must stay under three core radii.
								double movement = Math.sqrt(owner.cometDeltaX * owner.cometDeltaX + owner.cometDeltaY * owner.cometDeltaY);
								if (predictedX != -1.0 && predictedY != -1.0) {
									double deviationX = Registration.cometCentroidX - predictedX;
									double deviationY = Registration.cometCentroidY - predictedY;
									movement = Math.sqrt(deviationX * deviationX + deviationY * deviationY);
								}
								// A frame whose previous comet frame has no detection is always
								// checked by hand.
								if (previousCometFrame != -1 && !(Boolean) cometPositions[previousCometFrame][2]) {
									forceManual = true;
								}
								// accept the automatic detection only if it is consistent with the previous frame
								if (!forceManual && movement < 3.0 * Registration.cometCoreRadius && previousBrightness != 0.0
										&& owner.cometBrightness > minBrightness && owner.cometBrightness < maxBrightness
										&& previousCometSize != 0.0 && cometSize > minSize && cometSize < maxSize) {
									MainFrame.imageViewActive = false;
									MainFrame.updateImageView();
									MainFrame.cometDetectionActive = false;
								} else if (!imageShown) {
									// let the user check the detection
									owner.console.showImageView();
									// Zeroing the previous values blocks automatic acceptance on
									// later passes for this frame. They are set again from this
									// frame's values at the end of the row.
									previousBrightness = 0.0;
									previousCometSize = 0.0;
									MainFrame.cometSelectionMade = false;
									MainFrame.imageViewActive = false;
									MainFrame.updateImageView();
									SwingUtilities.invokeLater(new CometManualCheckRunnable(this));
									ViewerState.rendered = false;
									ImageViewerLoader.load(loadedImage);
									while (!ViewerState.rendered) {
										try {
											Thread.sleep(1L);
										} catch (InterruptedException e) {
											cancel(true);
											return null;
										}
									}
									// The delta and status are worked out again after the image is
									// shown, with the same rule as after detection.
									int previousDetected = -1;
									for (int k = frame - 1; k >= 0; k--) {
										if (cometPositions[k][2] != null && (Boolean) cometPositions[k][2]) {
											previousDetected = k;
											break;
										}
									}
									int nextIndex = previousDetected + 1;
									if (nextIndex != 0) {
										owner.cometDeltaX = Registration.cometCentroidX - (Double) cometPositions[nextIndex - 1][0];
										owner.cometDeltaY = Registration.cometCentroidY - (Double) cometPositions[nextIndex - 1][1];
										owner.cometStatus = "COMET:    X:" + TalbeVik.coordinateFormat.format(Registration.cometCentroidX) + " Y:"
												+ TalbeVik.coordinateFormat.format(Registration.cometCentroidY) + "    dX:"
												+ TalbeVik.coordinateFormat.format(owner.cometDeltaX) + " dY:"
												+ TalbeVik.coordinateFormat.format(owner.cometDeltaY);
										owner.cometStatusLog = "COMET:    X:" + TalbeVik.coordinateFormat.format(Registration.cometCentroidX) + " Y:"
												+ TalbeVik.coordinateFormat.format(Registration.cometCentroidY) + "    dX:"
												+ TalbeVik.coordinateFormat.format(owner.cometDeltaX) + " dY:"
												+ TalbeVik.coordinateFormat.format(owner.cometDeltaY);
									} else {
										owner.cometStatus = "COMET:    X:" + TalbeVik.coordinateFormat.format(Registration.cometCentroidX) + " Y:"
												+ TalbeVik.coordinateFormat.format(Registration.cometCentroidY);
										owner.cometStatusLog = "COMET:    X:" + TalbeVik.coordinateFormat.format(Registration.cometCentroidX) + " Y:"
												+ TalbeVik.coordinateFormat.format(Registration.cometCentroidY);
									}
									String detectedMessage = "4) REGISTER: detected comet position and movement frame "
											+ counterFormat.format(Registration.cometFrameIndex + 1) + " of " + counterFormat.format(cometFrameCount) + " : " + owner.cometStatus;
									owner.console.send("replaceLastLineOfConsoleString", 0, 0, detectedMessage, null, 0, 0);
									talbeVik.Log.replaceLast(detectedMessage);
									int displayIndex = Registration.cometFrameIndex + 1;
									SwingUtilities.invokeLater(new CometManualDetectedRunnable(this, displayIndex, cometFrameCount));
									// imageShown keeps the frame from being loaded into the view
									// again on the next pass.
									imageShown = true;
								}
								// The 1 ms pause keeps this polling loop from spinning flat out
								// while it waits for the user.
								try {
									Thread.sleep(1L);
								} catch (InterruptedException e) {
									cancel(true);
									return null;
								}
								if (owner.console.stopRequested()) {
									cancel(true);
								}
								if (isCancelled()) {
									for (int k = 0; k < tabledata.length; k++) {
										if (imageLoaders[k] != null) {
											imageLoaders[k].cancel(true);
											imageLoaders[k] = null;
										}
									}
									MainFrame.imageViewActive = false;
									MainFrame.updateImageView();
									MainFrame.cometDetectionActive = false;
									return null;
								}
								continue;
							}
							// the user skipped the comet detection of this frame
							cometPositions[frame][0] = null;
							cometPositions[frame][1] = null;
							cometPositions[frame][2] = false;
							owner.cometStatus = "COMET DETECTION SKIPPED...";
							owner.cometStatusLog = "COMET DETECTION SKIPPED...";
							Registration.cometX = -1;
							Registration.cometY = -1;
							String skippedMessage = "4) REGISTER: detected comet position and movement frame "
									+ counterFormat.format(Registration.cometFrameIndex + 1) + " of " + counterFormat.format(cometFrameCount) + " : " + owner.cometStatus;
							owner.console.send("replaceLastLineOfConsoleString", 0, 0, skippedMessage, null, 0, 0);
							talbeVik.Log.replaceLast(skippedMessage);
							// break leaves the detection loop with no position for this frame. The
							// frame is marked not registered later, unless the time-based
							// refinement gives every registered row a position.
							break;
						}
						if (!owner.console.silent) {
							MainFrame.repaintImage();
						}
						// The comet index advances only for rows that went through detection,
						// matching the loader count.
						Registration.cometFrameIndex++;
						previousCometFrame = frame;
						if (isCancelled()) {
							return null;
						}
					} else {
						cometPositions[frame][2] = false;
					}
				}
				// These updates run for every row, so rows without a comet frame pass the last
				// values on unchanged.
				previousCometSize = cometSize;
				previousBrightness = owner.cometBrightness;
				sortedPatch = null;
			}
			// Loaders never consumed are cancelled once every row has been handled.
			Registration.cometReferencePatch = null;
			Registration.cometPatch = null;
			for (int k = 0; k < tabledata.length; k++) {
				if (imageLoaders[k] != null) {
					imageLoaders[k].cancel(true);
					imageLoaders[k] = null;
				}
			}
			owner.console.hideImageView();
			SwingUtilities.invokeLater(new CometDetectionFinishedRunnable(this));
			if (owner.console.stopRequested()) {
				cancel(true);
			}
			if (isCancelled()) {
				MainFrame.imageViewActive = false;
				MainFrame.updateImageView();
				MainFrame.cometDetectionActive = false;
				return null;
			}
			if (Registration.useTimeShot) {
				// refine the comet positions with a constant speed derived from the shot times
				double[] shotTimes = new double[cometPositions.length];
				double firstTime = 0.0;
				boolean timesValid = false;
				boolean timesRead = true;
				int firstDetected = cometPositions.length;
				int lastDetected = 0;
				int k = 0;
				while (k < cometPositions.length) {
					if ((Boolean) cometPositions[k][2]) {
						if (k < firstDetected) {
							firstDetected = k;
						}
						if (k > lastDetected) {
							lastDetected = k;
						}
					}
					// rows that are no registered frames (masters, other kinds) have no shot time
					if (!Boolean.TRUE.equals(mainTaskRegistrationResults[k][0][4])) {
						k++;
						continue;
					}
					double exposure = (Double) tabledata[k][4];
					String dateTime = ((String) tabledata[k][5]).trim().replace("T", " ").replace("-", ":");
					try {
						// A shot time is the parsed start time in seconds plus half the exposure,
						// so it points at the middle of the exposure. Every time is then made
						// relative to the first frame. A frame whose time can't be read makes
						// the times invalid.
						shotTimes[k] = timeFormat.parse(dateTime).getTime() / 1000.0 + exposure / 2.0;
						if (firstTime == 0.0) {
							firstTime = shotTimes[k];
						}
						shotTimes[k] -= firstTime;
						k++;
						continue;
					} catch (ParseException e) {
						timesRead = false;
					}
					k++;
				}
				// Two distinct detections are needed. firstDetected starts past the end and
				// lastDetected at 0, so with one detection or none timesValid is false.
				timesValid = timesRead && firstDetected < lastDetected;
				if (owner.console.stopRequested()) {
					cancel(true);
				}
				if (isCancelled()) {
					MainFrame.imageViewActive = false;
					MainFrame.updateImageView();
					MainFrame.cometDetectionActive = false;
					return null;
				}
				if (timesValid) {
					// Speed is the position change over the time between the first and last
					// detections: x 100 at 0 s and x 112 at 120 s give 0.1 pixels per second.
					double speedX = ((Double) cometPositions[lastDetected][0] - (Double) cometPositions[firstDetected][0]) / (shotTimes[lastDetected] - shotTimes[firstDetected]);
					double speedY = ((Double) cometPositions[lastDetected][1] - (Double) cometPositions[firstDetected][1]) / (shotTimes[lastDetected] - shotTimes[firstDetected]);
					for (int frame = 0; frame < cometPositions.length; frame++) {
						if ((Boolean) mainTaskRegistrationResults[frame][0][4]) {
							// Every registered row, detected or not, gets the position shotTime *
							// speed, its offset from the first timed frame's position.
							cometPositions[frame][0] = shotTimes[frame] * speedX;
							cometPositions[frame][1] = shotTimes[frame] * speedY;
							cometPositions[frame][2] = true;
						}
					}
					// The total speed is the length of the X and Y speeds, so 0.3 and 0.4 give 0.5
					// pixels per second.
					double speed = Math.sqrt(speedX * speedX + speedY * speedY);
					String message;
					if (Registration.cometOnly) {
						message = "4) REGISTER: comet/one-star registration parameters refined based on time shot metadata..."
								+ System.lineSeparator()
								+ "4) REGISTER: comet/one-star movement in X (horizontal) direction per second : "
								+ TalbeVik.speedFormat.format(speedX) + " pixels" + System.lineSeparator()
								+ "4) REGISTER: comet/one-star movement in Y (vertical)   direction per second : "
								+ TalbeVik.speedFormat.format(speedY) + " pixels" + System.lineSeparator()
								+ "4) REGISTER: comet/one-star momement                                        ; "
								+ TalbeVik.speedFormat.format(speed) + " pixels";
					} else {
						message = "4) REGISTER: comet/one-star registration parameters refined based on time shot metadata..."
								+ System.lineSeparator()
								+ "4) REGISTER: comet movement relative to stars in X (horizontal) direction per second : "
								+ TalbeVik.speedFormat.format(speedX) + " pixels" + System.lineSeparator()
								+ "4) REGISTER: comet movement realtive to stars in Y (vertical)   direction per second : "
								+ TalbeVik.speedFormat.format(speedY) + " pixels" + System.lineSeparator()
								+ "4) REGISTER: comet momement relative to stars                                        ; "
								+ TalbeVik.speedFormat.format(speed) + " pixels";
					}
					owner.console.send("writeLineToConsoleString", 0, 0, message, null, 0, 0);
					talbeVik.Log.write(message);
				} else {
					String message = "4) REGISTER: !!! COULD NOT REFINE comet/one-star registration parameters based on time shot metadata !!!";
					owner.console.send("writeLineToConsoleString", 0, 0, message, null, 0, 0);
					talbeVik.Log.write(message);
					// Without usable times, detected positions are made relative to the first
					// detection. The loop runs backward so the first detected row, the smallest
					// index, changes last, and every other row subtracts its original value.
					for (int frame = cometPositions.length - 1; frame >= 0; frame--) {
						if ((Boolean) cometPositions[frame][2]) {
							cometPositions[frame][0] = (Double) cometPositions[frame][0] - (Double) cometPositions[firstDetected][0];
							cometPositions[frame][1] = (Double) cometPositions[frame][1] - (Double) cometPositions[firstDetected][1];
						}
					}
				}
			} else {
				int firstDetected = cometPositions.length;
				int lastDetected = 0;
				for (int frame = 0; frame < cometPositions.length; frame++) {
					if ((Boolean) cometPositions[frame][2]) {
						if (frame < firstDetected) {
							firstDetected = frame;
						}
						if (frame > lastDetected) {
							lastDetected = frame;
						}
					}
				}
				String message = "4) REGISTER: we will not refine the comet/one-star registration parameters based on time shot metadata.";
				owner.console.send("writeLineToConsoleString", 0, 0, message, null, 0, 0);
				talbeVik.Log.write(message);
				for (int frame = cometPositions.length - 1; frame >= 0; frame--) {
					if ((Boolean) cometPositions[frame][2]) {
						cometPositions[frame][0] = (Double) cometPositions[frame][0] - (Double) cometPositions[firstDetected][0];
						cometPositions[frame][1] = (Double) cometPositions[frame][1] - (Double) cometPositions[firstDetected][1];
					}
				}
			}
			if (owner.console.stopRequested()) {
				cancel(true);
			}
			if (isCancelled()) {
				MainFrame.imageViewActive = false;
				MainFrame.updateImageView();
				MainFrame.cometDetectionActive = false;
				return null;
			}
			// make the comet movement relative to the reference frame
			if ((Boolean) cometPositions[referenceFrameIndex][2]) {
				double referenceX = (Double) cometPositions[referenceFrameIndex][0];
				double referenceY = (Double) cometPositions[referenceFrameIndex][1];
				for (int frame = 0; frame < cometPositions.length; frame++) {
					if ((Boolean) cometPositions[frame][2]) {
						cometPositions[frame][0] = (Double) cometPositions[frame][0] - referenceX;
						cometPositions[frame][1] = (Double) cometPositions[frame][1] - referenceY;
					}
				}
			}
			String adjustMessage = "4) REGISTER: Adjusting registration parameters for detected comet movement"
					+ System.lineSeparator();
			for (int frame = 0; frame < tabledata.length; frame++) {
				if (owner.console.stopRequested()) {
					cancel(true);
				}
				if (isCancelled()) {
					MainFrame.imageViewActive = false;
					MainFrame.updateImageView();
					MainFrame.cometDetectionActive = false;
					return null;
				}
				// A registered light frame without a comet position cannot follow the comet and is
				// marked not registered.
				if (((String) tabledata[frame][1]).contains(TalbeVik.frameTypes[0]) && (Boolean) tabledata[frame][0]
						&& (Boolean) checkboxdata[frame][6]) {
					if ((Boolean) cometPositions[frame][2]) {
						// translate the registration by the comet movement
						Object[] transform1 = (Object[]) mainTaskRegistrationResults[frame][0][8];
						double[][] translation = ArrayUtils.copyMatrix(identity);
						// transform1 is shifted by minus the comet offset, multiplied on the left,
						// and transform2, its inverse, by plus the offset, multiplied on the right.
						// As a result the stack follows the comet instead of the stars.
						translation[0][2] = -(Double) cometPositions[frame][0];
						translation[1][2] = -(Double) cometPositions[frame][1];
						double[][] adjusted = ArrayUtils.multiply(translation, (double[][]) transform1[4], null, false, false,
								false);
						adjustMessage = adjustMessage + "4) REGISTER: frame " + (frame + 1) + " file " + (File) tabledata[frame][2]
								+ " : comet movement relative to stars of reference frame dX: "
								+ TalbeVik.coordinateFormat.format(cometPositions[frame][0]) + " dY: "
								+ TalbeVik.coordinateFormat.format(cometPositions[frame][1]) + System.lineSeparator();
						transform1[4] = adjusted;
						mainTaskRegistrationResults[frame][0][8] = transform1;
						Object[] transform2 = (Object[]) mainTaskRegistrationResults[frame][0][9];
						double[][] inverseTranslation = ArrayUtils.copyMatrix(identity);
						inverseTranslation[0][2] = (Double) cometPositions[frame][0];
						inverseTranslation[1][2] = (Double) cometPositions[frame][1];
						transform2[4] = ArrayUtils.multiply((double[][]) transform2[4], inverseTranslation, null, false, false, false);
						mainTaskRegistrationResults[frame][0][9] = transform2;
					} else {
						mainTaskRegistrationResults[frame][0][0] = "-";
						mainTaskRegistrationResults[frame][0][1] = "-";
						mainTaskRegistrationResults[frame][0][2] = "notRegisteredString";
						mainTaskRegistrationResults[frame][0][3] = new File("");
						mainTaskRegistrationResults[frame][0][4] = false;
						mainTaskRegistrationResults[frame][0][5] = "N/A";
					}
				}
			}
			talbeVik.Log.write(adjustMessage);
		}
		owner.console.send("writeLineToConsoleString", 0, 0,
				"4) REGISTER:  calculating adjusted quality scores, star densityies and relative FWHM values...", null,
				0, 0);
		owner.console.status("4) REGISTER:  calculating adjusted quality scores, star densityies and relative FWHM values...");
		// The quality score, FWHM and star count are scaled by the transform's scale factor and by
		// the reference area over the scaled frame area.
		for (int j = 0; j < tabledata.length; j++) {
			if ((Boolean) checkboxdata[j][6]) {
				if ((Boolean) mainTaskRegistrationResults[j][0][4]) {
					talbeVik.Log.write("4) REGISTER: calculating adjusted quality score, star density and relative FWHM for frame "
							+ ((File) tabledata[j][2]).getName());
					owner.console.send("writeLineToConsoleString", 0, 0,
							"4) REGISTER: calculating adjusted quality score, star density and relative FWHM for frame "
							+ ((File) tabledata[j][2]).getName(), null, 0, 0);
					if (isCancelled()) {
						return null;
					}
					if (!Registration.cometOnly) {
						// rescale the star analysis results to the reference frame
						double[][] transform = (double[][]) ((Object[]) mainTaskRegistrationResults[j][0][8])[4];
						float[][] stars = (float[][]) checkboxdata[j][3];
						double[] fwhm = new double[2];
						int frameWidth = (Integer) checkboxdata[j][4];
						int frameHeight = (Integer) checkboxdata[j][5];
						double scale = GridUtils.scaleFactor(transform, frameWidth, frameHeight);
						double qualityScore = 0.0;
						// Each star adds its roundness, minor over major FWHM, times 3 over its
						// mean FWHM: FWHMs of 3 and 2 give 2 / 3 * 3 / 2.5 = 0.8.
						for (int k = 0; k < stars.length; k++) {
							fwhm[0] = stars[k][18] * scale;
							fwhm[1] = stars[k][19] * scale;
							double major;
							double minor;
							if (fwhm[0] >= fwhm[1]) {
								major = fwhm[0];
								minor = fwhm[1];
							} else {
								minor = fwhm[0];
								major = fwhm[1];
							}
							qualityScore += minor / major * (3.0 / ((fwhm[0] + fwhm[1]) / 2.0));
						}
						// Checkbox column 2 holds the mean FWHM pair, scaled like the stars, and a
						// third value that is stored unscaled.
						float[] meanFwhm = (float[]) checkboxdata[j][2];
						fwhm[0] = meanFwhm[0] * scale;
						fwhm[1] = meanFwhm[1] * scale;
						int starCount = (Integer) checkboxdata[j][0];
						double scaledWidth = frameWidth * scale;
						double scaledHeight = frameHeight * scale;
						double referenceArea = referenceWidth * referenceHeight;
						double scaledArea = scaledWidth * scaledHeight;
						// Score and star count are scaled by reference area over scaled frame
						// area. A 3000 x 2000 frame with scale 2 covers 6000 x 4000, so against a
						// 6000 x 4000 reference the factor is 1.
						mainTaskRegistrationResults[j][0][12] = qualityScore * referenceArea / scaledArea;
						mainTaskRegistrationResults[j][0][13] = new double[]{fwhm[0], fwhm[1], meanFwhm[2]};
						// Star density is the star count scaled by the same ratio and rounded: 100
						// stars with a factor of 1.5 give 150.
						mainTaskRegistrationResults[j][0][14] = (int) Math.round(starCount * referenceArea / scaledArea);
					} else {
						// With cometOnly there are no stars, so the score is the weight from
						// checkbox column 1 and the FWHM and density slots hold text.
						mainTaskRegistrationResults[j][0][12] = (double) (Float) checkboxdata[j][1];
						mainTaskRegistrationResults[j][0][13] = "star analysis disabled";
						mainTaskRegistrationResults[j][0][14] = "star analysis disabled";
					}
				} else {
					mainTaskRegistrationResults[j][0][14] = -1;
				}
			} else {
				mainTaskRegistrationResults[j][0][14] = -1;
			}
		}
		// Every row that is not registered gets the full set of not-registered markers, with its
		// own file in slot 3 and -1 for score, FWHM and density.
		for (int j = 0; j < tabledata.length; j++) {
			if ((Boolean) checkboxdata[j][6]) {
				if (!(Boolean) mainTaskRegistrationResults[j][0][4]) {
					mainTaskRegistrationResults[j][0][0] = "-";
					mainTaskRegistrationResults[j][0][1] = "-";
					mainTaskRegistrationResults[j][0][2] = "notRegisteredString";
					mainTaskRegistrationResults[j][0][3] = tabledata[j][2];
					mainTaskRegistrationResults[j][0][4] = false;
					mainTaskRegistrationResults[j][0][5] = "N/A";
					mainTaskRegistrationResults[j][0][12] = -1.0F;
					mainTaskRegistrationResults[j][0][13] = new float[]{-1.0F, -1.0F};
					mainTaskRegistrationResults[j][0][14] = -1;
				}
			} else {
				mainTaskRegistrationResults[j][0][0] = "-";
				mainTaskRegistrationResults[j][0][1] = "-";
				mainTaskRegistrationResults[j][0][2] = "notRegisteredString";
				mainTaskRegistrationResults[j][0][3] = tabledata[j][2];
				mainTaskRegistrationResults[j][0][4] = false;
				mainTaskRegistrationResults[j][0][5] = "N/A";
				mainTaskRegistrationResults[j][0][12] = -1.0F;
				mainTaskRegistrationResults[j][0][13] = new float[]{-1.0F, -1.0F};
				mainTaskRegistrationResults[j][0][14] = -1;
			}
			// The comet table put in slot 15 is the same array object for every row, and it is
			// null outside mode 2.
			if ((Boolean) checkboxdata[j][6] && (Boolean) mainTaskRegistrationResults[j][0][4]) {
				// store the registration mode and the comet positions with both transforms
				Object[] transform1 = (Object[]) mainTaskRegistrationResults[j][0][8];
				Object[] transform2 = (Object[]) mainTaskRegistrationResults[j][0][9];
				transform1[14] = owner.registrationMode;
				transform2[14] = owner.registrationMode;
				transform1[15] = cometPositions;
				transform2[15] = cometPositions;
				mainTaskRegistrationResults[j][0][8] = transform1;
				mainTaskRegistrationResults[j][0][9] = transform2;
			}
		}
		setProgress(Math.min(100, 100));
		return mainTaskRegistrationResults;
	}

	/**
	 * Runs on the SwingWorker background thread. The returned array, or null after a cancel, is
	 * what get() yields in done().
	 */
	@Override protected Object doInBackground()
	{
		return registerFrames();
	}

	/**
	 * Runs on the event thread after registerFrames ends. get() throws CancellationException
	 * whenever the worker was cancelled, so every cancelled run takes that branch.
	 */
	@Override public void done()
	{
		try {
			// The result array becomes MainFrame.registeredImages before finishRegistration runs.
			MainFrame.registeredImages = (Object[][][]) this.get();
			Registration.finishRegistration();
			}
		catch (InterruptedException e)
			{
			Registration.failed = true;
			MainWindow.resetButton(new String("4) REGISTER"));
			}
		catch (ExecutionException e)
			{
			Registration.failed = true;
			ErrorReporter.report(e, new String("RegistrationActionListener"));
			MainWindow.resetButton(new String("4) REGISTER"));
			}
		catch (CancellationException e)
			{
			talbeVik.Log.write("4) REGISTER: cancelled!");
			// showFailureHelp is set above when MosaicPairs.select gives null. The dialog then
			// lists settings that may let registration succeed.
			if (Registration.showFailureHelp)
				{
				final JTextArea message = new JTextArea();
				message.append(System.lineSeparator() + System.lineSeparator());
				message.append("Registration failed on some of the frames !" + System.lineSeparator() + System.lineSeparator());
				message.append("Possible solutions for a successfull registration are:" + System.lineSeparator() + System.lineSeparator());
				message.append("- increase the automatic #stars target in 3) ANALYSE STARS" + System.lineSeparator());
				message.append("- disable same camera and optics (if enabled)" + System.lineSeparator());
				message.append("- try different pattern recognition descriptors" + System.lineSeparator());
				message.append("- increase the scale stop level" + System.lineSeparator());
				message.append("  especially if you have data of different image scales or" + System.lineSeparator());
				message.append("  with little overlap between the frames" + System.lineSeparator());
				message.append("- enable flip descriptors in X/Y" + System.lineSeparator());
				message.append("  if you need to register data from different telescopes" + System.lineSeparator() + System.lineSeparator());
				final ExceptionDialog dialog = new ExceptionDialog();
				dialog.showMessage(message);
				}
			Registration.failed = true;
			MainWindow.resetButton(new String("4) REGISTER"));
			}
        // Whatever the outcome, the shared busy, running and pending flags are cleared and the
        // controls are refreshed.
        MainWindow.busy = false;
		Registration.running = false;
        MainWindow.updateControls();
        MainWindow.registrationPending = false;

		// The shift arrays are dropped after every run.
		Registration.shiftsX = null;
		Registration.shiftsY = null;

		CameraProfileReader.updateModelChoices();

		// For registrationModes[2], the comet mode box and same-camera checkbox are set back from
		// the owner, and the selection update is queued for a later turn of the event thread.
		// Other modes finish the pending task, if there is one, and drop it.
		if (owner.registrationMode.equals(TalbeVik.registrationModes[2]))
        	{
			TalbeVik.cometModeBox.setSelectedIndex(owner.cometModeIndex);
			TalbeVik.sameCameraCheckBox.setSelected(Registration.sameCameraOptics);

			SwingUtilities.invokeLater(new SelectionUpdater(this));
        	}
		else
			{
			if (owner.pendingTask != null) {
				owner.pendingTask.finish();
				owner.pendingTask = null;
			}
			}
		// open the registered frames once registration is over
		ImageOpenTask w = new ImageOpenTask(false, null, null, owner.saveData, false, false, true, true, null, null);
		w.addPropertyChangeListener(w);
		MainWindow.executor.submit(w);

		System.gc();

		MainWindow.logMessage(new String("4) REGISTER: finished"));

		// finished is set last, after all cleanup is done and the open task has been submitted.
		Registration.finished = true;
	}
}
