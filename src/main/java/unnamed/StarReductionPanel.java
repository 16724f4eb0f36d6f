/*
 * Builds the star reduction tool panel and runs one whole editing session inside its constructor.
 * The constructor lays out help text, the remove-stars box, five parameter sliders with their
 * labels, a progress bar and buttons, then starts the first calculation and blocks until the user
 * saves or cancels. actionPerformed turns button commands into state changes: show starts a new
 * StarReducerImageLoader from the current fields, cancel calculate stops it, and save or cancel
 * set finished to end the wait. When the wait ends the constructor queues FinishTask and drops its
 * references to images, analysis and controls, leaving owner.result and the saved flag for the
 * caller. attachToView and detachFromView swap this panel into and out of the main window.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

class StarReductionPanel extends JPanel implements ActionListener{
    /**
     * One Dimension instance is given as the preferred size to all five sliders, so each is 200 by
     * 20.
     */
    private Dimension sliderSize = new Dimension(200,20);
    private JTextArea helpText;
    private JSeparator topSeparator;
    private JSeparator middleSeparator;
    private JSeparator bottomSeparator;
    /**
     * Volatile because actionPerformed sets it from button events while the constructor polls it
     * in its wait loop; true ends the session.
     */
    private volatile boolean finished;
    /**
     * Set only together with finished: false on cancel or interrupt, true on save with a result.
     */
    private boolean saved;
    /**
     * inputFile and inputData are handed unchanged to every new StarReducerImageLoader and dropped
     * once the session ends.
     */
    private File inputFile;
    private Object[] inputData;
    JCheckBox removeStarsBox;
    /**
     * Copied from removeStarsBox only when the show command runs, so ticking the box alone leaves
     * the current calculation as it is.
     */
    boolean removeStars;
    /**
     * Star size and peak intensity run from 1 to 100 like their sliders and start at 100; the show
     * command passes whatever values are current at that moment.
     */
    float starSizePercent;
    JLabel starSizeLabel;
    JSlider starSizeSlider;
    float peakIntensityPercent;
    JLabel peakIntensityLabel;
    JSlider peakIntensitySlider;
    /**
     * Starts at 1 while its slider's position starts at 10 on a 1 to 30 range; the first
     * calculation uses the field, not the slider.
     */
    float correctionRadius;
    JLabel correctionRadiusLabel;
    private JSlider correctionRadiusSlider;
    /**
     * Starts at 0.5, with its slider at 5 on a 0 to 20 range.
     */
    float starHaloCorrection;
    JLabel starHaloLabel;
    private JSlider starHaloSlider;
    /**
     * The noise multiplier K starts at 3; its slider allows 1 to 99.
     */
    int thresholdK;
    JLabel thresholdLabel;
    JSlider thresholdSlider;
    /**
     * Shared state object; this panel creates the toggle, status label, buttons and progress bar
     * and stores them in it, which is how ReducedToggleListener reaches the toggle.
     */
    final StarReductionState owner;
    
    /**
     * Does not return until the session ends. It has to run off the Swing event thread, because
     * the wait loop below only ends through button events dispatched on that thread or through an
     * interrupt.
     */
    StarReductionPanel(StarReductionState owner, File file, Object[] data) {
        this.owner=owner;
        this.owner.reducing=true;
        inputFile=file;
        inputData=data;
        
        helpText=new JTextArea();
        helpText.setMargin(new Insets(5,5,5,5));
        helpText.setEditable(false);
        helpText.setFont(TalbeVik.uiFont);
        helpText.setBackground(Color.DARK_GRAY);
        helpText.setForeground(new Color (102,255,255));
        // The help lines are padded with spaces to sit centred in the fixed 260 by 200 box; the
        // tooltip carries the full slider instructions.
        helpText.append("    "+System.lineSeparator());
        helpText.append("      Choose if you want to  "+System.lineSeparator());
        helpText.append("        completely remove    "+System.lineSeparator());
        helpText.append("        the stars, or if     "+System.lineSeparator());
        helpText.append("       you want to reduce    "+System.lineSeparator());
        helpText.append("    their size and intensity."+System.lineSeparator()+System.lineSeparator());
        helpText.append("     Check the tooltip here   "+System.lineSeparator());
        helpText.append("       for instructions on    "+System.lineSeparator());
        helpText.append("          all sliders.        ");
        helpText.setPreferredSize(new Dimension(260,200));
        helpText.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"1000\" bgcolor=\"#404040\"><font color=\"ccffff\">To completely remove the stars, enable the <b>remove stars</b> selectbox. For star reduction, disable the selectbox."
        +"<br><br>The first 2 sliders control both star removal and star reduction, the last 4 sliders only control star reduction."
        +"<br><br>Astro Pixel Processor analyses all stars and calculates all individual star radii for star removal or star size reduction."
        +"<br><br>The <b>correction radius</b> slider enables you to influence how large the radius will be of the area per star that will be reduced. If you keep it at 1,0, you will use the radius as found per star. If you would set it at 1,2, you will use the radius multiplied with a factor of 1,2x."
        +"<br><br>Depending on the data, you might have star halo's on the brighter stars in your image. The <b>correct star halo</b> slider enables you to fix these halo's. The higher the value, the larger the star radius will be for the bright stars in your image. If you have no halo's at all, set the slider to 0."
        +"<br><br>To reduce the star size of all stars, use the <b>star size %</b> slider. A reduction of 50% already has a big effect. Stars that become smaller than 2 pixels, will automatically become less bright as well by reducing their peak intensity."
        +"<br><br>You can reduce the peak intensity of all stars with the <b>peak intensity %</b> slider."
        +"<br><br>You can exclude stars, that are below a background noise threshold, from being reduced at all with the <b>threshold = K*noise</b> slider. </font></td></tr></table></html>");
        
        owner.showToggle=new JToggleButton("show original/reduced");
        // Selected before the item listener is added, so the start state fires no ItemEvent; the
        // selected state is the one that shows the reduced result.
        owner.showToggle.setSelected(true);
        owner.showToggle.setFont(TalbeVik.uiFont);
        owner.showToggle.addItemListener(new ReducedToggleListener(this,owner));
        owner.statusLabel=new JLabel("click on calculate");
        owner.statusLabel.setFont(TalbeVik.uiFont);
        owner.statusLabel.setForeground(new Color (102,255,255));
        owner.calculateButton=new JButton("calculate");
        // These action command strings are what actionPerformed compares against, so changing one
        // here needs the same change there.
        owner.calculateButton.setActionCommand("show");
        owner.calculateButton.addActionListener(this);
        owner.calculateButton.setFont(TalbeVik.uiFont);
        owner.calculateButton.setForeground(new Color (204,255,255));
        owner.calculateButton.setBackground(Color.DARK_GRAY);
        owner.cancelButton=new JButton("cancel");
        owner.cancelButton.setActionCommand("cancel");
        owner.cancelButton.addActionListener(this);
        owner.cancelButton.setFont(TalbeVik.uiFont);
        owner.cancelButton.setForeground(new Color (204,255,255));
        owner.cancelButton.setBackground(Color.DARK_GRAY);
        owner.saveButton=new JButton("save");
        owner.saveButton.setActionCommand("save");
        owner.saveButton.addActionListener(this);
        owner.saveButton.setFont(TalbeVik.uiFont);
        owner.saveButton.setForeground(new Color (204,255,255));
        owner.saveButton.setBackground(Color.DARK_GRAY);
        // Save starts disabled. Even when enabled, actionPerformed ignores it until a result
        // exists.
        owner.saveButton.setEnabled(false);
        // Unchecked at start, so the first calculation, which doClick starts below, reduces the
        // stars rather than removing them.
        removeStarsBox=new JCheckBox("remove stars");
        removeStarsBox.setFont(TalbeVik.uiFont);
        removeStarsBox.setForeground(new Color (204,255,255));
        // Each field gets its start value before its label is built, since the label text is
        // formatted from the field.
        starSizePercent=100;
        starSizeLabel=new JLabel("star size %: "+TalbeVik.integerFormat.format(starSizePercent));
        starSizeLabel.setFont(TalbeVik.uiFont);
        starSizeLabel.setForeground(new Color (204,255,255));
        starSizeSlider=new JSlider(1,100,100);
        starSizeSlider.setPreferredSize(sliderSize);
        starSizeSlider.setFont(TalbeVik.uiFont);
        starSizeSlider.addChangeListener(new StarSizeListener(this,owner));
        peakIntensityPercent=100;
        peakIntensityLabel=new JLabel("peak intensity %: "+TalbeVik.integerFormat.format(peakIntensityPercent));
        peakIntensityLabel.setFont(TalbeVik.uiFont);
        peakIntensityLabel.setForeground(new Color (204,255,255));
        peakIntensitySlider=new JSlider(1,100,100);
        peakIntensitySlider.setPreferredSize(sliderSize);
        peakIntensitySlider.setFont(TalbeVik.uiFont);
        peakIntensitySlider.addChangeListener(new PeakIntensitySliderListener(this,owner));
        correctionRadius=1;
        correctionRadiusLabel=new JLabel("correction radius: "+TalbeVik.decimalFormat.format(correctionRadius));
        correctionRadiusLabel.setFont(TalbeVik.uiFont);
        correctionRadiusLabel.setForeground(new Color (204,255,255));
        correctionRadiusSlider=new JSlider(1,30,10);
        correctionRadiusSlider.setPreferredSize(sliderSize);
        correctionRadiusSlider.setFont(TalbeVik.uiFont);
        correctionRadiusSlider.addChangeListener(new CorrectionRadiusSliderListener(this,owner));
        starHaloCorrection=0.5f;
        starHaloLabel=new JLabel("correct star halo: "+TalbeVik.decimalFormat.format(starHaloCorrection));
        starHaloLabel.setFont(TalbeVik.uiFont);
        starHaloLabel.setForeground(new Color (204,255,255));
        starHaloSlider=new JSlider(0,20,5);
        starHaloSlider.setPreferredSize(sliderSize);
        starHaloSlider.setFont(TalbeVik.uiFont);
        starHaloSlider.addChangeListener(new StarHaloSliderListener(this,owner));
        thresholdK=3;
        thresholdLabel=new JLabel("threshold = K*noise K:"+TalbeVik.integerFormat.format(thresholdK));
        thresholdLabel.setFont(TalbeVik.uiFont);
        thresholdLabel.setForeground(new Color (204,255,255));
        thresholdSlider=new JSlider(1,99,3);
        thresholdSlider.setPreferredSize(sliderSize);
        thresholdSlider.setFont(TalbeVik.uiFont);
        thresholdSlider.addChangeListener(new ThresholdSliderListener(this,owner));
        removeStarsBox.addActionListener(new ModeToggleListener(this,owner));
        topSeparator=new JSeparator();
        topSeparator.setBackground(Color.BLACK);
        topSeparator.setForeground(new Color (102,255,255));
        middleSeparator=new JSeparator();
        middleSeparator.setBackground(Color.BLACK);
        middleSeparator.setForeground(new Color (102,255,255));
        bottomSeparator=new JSeparator();
        bottomSeparator.setBackground(Color.BLACK);
        bottomSeparator.setForeground(new Color (102,255,255));
        // The progress bar and cancel calculation button live in owner and are cleared from it
        // when the session ends.
        owner.progressBar=new JProgressBar();
        owner.cancelCalculationButton=new JButton("cancel calculation");
        owner.cancelCalculationButton.setActionCommand("cancel calculate");
        owner.cancelCalculationButton.addActionListener(this);
        owner.cancelCalculationButton.setFont(TalbeVik.uiFont);
        owner.cancelCalculationButton.setForeground(new Color (204,255,255));
        owner.cancelCalculationButton.setBackground(Color.DARK_GRAY);
        owner.cancelCalculationButton.setEnabled(false);
        GridBagLayout gridBagLayout=new GridBagLayout();
        // Four columns: two 20-pixel margins around two 120-pixel columns that every control spans
        // together.
        gridBagLayout.columnWidths=new int[] {20, 120, 120, 20};
        gridBagLayout.columnWeights=new double[] {0.0, 0.0, 0.0, 0.0};
        // 25 row heights, one per rowWeights entry; controls fill rows 1 and 3 to 23, so rows 0, 2
        // and 24 stay empty as fixed gaps of 20, 10 and 20 pixels.
        gridBagLayout.rowHeights=new int[] {20, 100, 10, 40, 20, 40, 20, 40, 20, 20, 40, 20, 40, 20, 40, 20, 30, 40, 40, 40, 40, 20, 40, 40, 20};
        // With every weight zero, extra space is not spread into the grid.
        gridBagLayout.rowWeights=new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
        setLayout(gridBagLayout);
        setBackground(Color.BLACK);
        // Each control gets fresh constraints at column 1 with a width of 2; GridBagLayout copies
        // constraints on add, so nulling or replacing the variable afterwards leaves placed
        // controls untouched.
        GridBagConstraints gridBagConstraints=new GridBagConstraints();
        gridBagConstraints.gridx=1;
        gridBagConstraints.gridy=1;
        gridBagConstraints.gridwidth=2;
        gridBagConstraints.fill=GridBagConstraints.BOTH;
        add(helpText,gridBagConstraints);
        gridBagConstraints=null;
        gridBagConstraints=new GridBagConstraints();
        gridBagConstraints.gridx=1;
        gridBagConstraints.gridy=3;
        gridBagConstraints.gridwidth=2;
        gridBagConstraints.fill=GridBagConstraints.BOTH;
        gridBagConstraints.insets=new Insets(2,0,2,0);
        add(removeStarsBox,gridBagConstraints);
        gridBagConstraints=null;
        gridBagConstraints=new GridBagConstraints();
        gridBagConstraints.gridx=1;
        gridBagConstraints.gridy=4;
        gridBagConstraints.gridwidth=2;
        gridBagConstraints.fill=GridBagConstraints.BOTH;
        gridBagConstraints.insets=new Insets(2,0,2,0);
        add(correctionRadiusSlider,gridBagConstraints);
        gridBagConstraints=null;
        gridBagConstraints=new GridBagConstraints();
        gridBagConstraints.gridx=1;
        gridBagConstraints.gridy=5;
        gridBagConstraints.gridwidth=2;
        gridBagConstraints.fill=GridBagConstraints.BOTH;
        gridBagConstraints.insets=new Insets(2,0,2,0);
        add(correctionRadiusLabel,gridBagConstraints);
        gridBagConstraints=null;
        gridBagConstraints=new GridBagConstraints();
        gridBagConstraints.gridx=1;
        gridBagConstraints.gridy=6;
        gridBagConstraints.gridwidth=2;
        gridBagConstraints.fill=GridBagConstraints.BOTH;
        gridBagConstraints.insets=new Insets(2,0,2,0);
        add(starHaloSlider,gridBagConstraints);
        gridBagConstraints=null;
        gridBagConstraints=new GridBagConstraints();
        gridBagConstraints.gridx=1;
        gridBagConstraints.gridy=7;
        gridBagConstraints.gridwidth=2;
        gridBagConstraints.fill=GridBagConstraints.BOTH;
        gridBagConstraints.insets=new Insets(2,0,2,0);
        add(starHaloLabel,gridBagConstraints);
        gridBagConstraints=null;
        gridBagConstraints=new GridBagConstraints();
        // The three separators anchor west, fill horizontally and get 5 pixels above and below.
        // They divide the radius and halo sliders, the size, intensity and threshold sliders, the
        // calculation controls, and save and cancel.
        gridBagConstraints.anchor=GridBagConstraints.WEST;
        gridBagConstraints.gridx=1;
        gridBagConstraints.gridy=8;
        gridBagConstraints.gridwidth=2;
        gridBagConstraints.insets=new Insets(5,0,5,0);
        gridBagConstraints.fill=GridBagConstraints.HORIZONTAL;
        add(topSeparator,gridBagConstraints);
        gridBagConstraints=new GridBagConstraints();
        gridBagConstraints.gridx=1;
        gridBagConstraints.gridy=9;
        gridBagConstraints.gridwidth=2;
        gridBagConstraints.fill=GridBagConstraints.BOTH;
        gridBagConstraints.insets=new Insets(2,0,2,0);
        add(starSizeSlider,gridBagConstraints);
        gridBagConstraints=null;
        gridBagConstraints=new GridBagConstraints();
        gridBagConstraints.gridx=1;
        gridBagConstraints.gridy=10;
        gridBagConstraints.gridwidth=2;
        gridBagConstraints.fill=GridBagConstraints.BOTH;
        gridBagConstraints.insets=new Insets(2,0,2,0);
        add(starSizeLabel,gridBagConstraints);
        gridBagConstraints=null;
        gridBagConstraints=new GridBagConstraints();
        gridBagConstraints.gridx=1;
        gridBagConstraints.gridy=11;
        gridBagConstraints.gridwidth=2;
        gridBagConstraints.fill=GridBagConstraints.BOTH;
        gridBagConstraints.insets=new Insets(2,0,2,0);
        add(peakIntensitySlider,gridBagConstraints);
        gridBagConstraints=null;
        gridBagConstraints=new GridBagConstraints();
        gridBagConstraints.gridx=1;
        gridBagConstraints.gridy=12;
        gridBagConstraints.gridwidth=2;
        gridBagConstraints.fill=GridBagConstraints.BOTH;
        gridBagConstraints.insets=new Insets(2,0,2,0);
        add(peakIntensityLabel,gridBagConstraints);
        gridBagConstraints=null;
        gridBagConstraints=new GridBagConstraints();
        gridBagConstraints.gridx=1;
        gridBagConstraints.gridy=13;
        gridBagConstraints.gridwidth=2;
        gridBagConstraints.fill=GridBagConstraints.BOTH;
        gridBagConstraints.insets=new Insets(2,0,2,0);
        add(thresholdSlider,gridBagConstraints);
        gridBagConstraints=null;
        gridBagConstraints=new GridBagConstraints();
        gridBagConstraints.gridx=1;
        gridBagConstraints.gridy=14;
        gridBagConstraints.gridwidth=2;
        gridBagConstraints.fill=GridBagConstraints.BOTH;
        gridBagConstraints.insets=new Insets(2,0,2,0);
        add(thresholdLabel,gridBagConstraints);
        gridBagConstraints=null;
        gridBagConstraints=new GridBagConstraints();
        gridBagConstraints.anchor=GridBagConstraints.WEST;
        gridBagConstraints.gridx=1;
        gridBagConstraints.gridy=15;
        gridBagConstraints.gridwidth=2;
        gridBagConstraints.insets=new Insets(5,0,5,0);
        gridBagConstraints.fill=GridBagConstraints.HORIZONTAL;
        add(middleSeparator,gridBagConstraints);
        gridBagConstraints=new GridBagConstraints();
        gridBagConstraints.gridx=1;
        gridBagConstraints.gridy=16;
        gridBagConstraints.gridwidth=2;
        gridBagConstraints.fill=GridBagConstraints.BOTH;
        gridBagConstraints.insets=new Insets(2,0,2,0);
        // Rows 16 to 20 hold the controls stored in owner: progress bar, toggle, status label,
        // calculate and cancel calculation.
        add(owner.progressBar,gridBagConstraints);
        gridBagConstraints=null;
        gridBagConstraints=new GridBagConstraints();
        gridBagConstraints.gridx=1;
        gridBagConstraints.gridy=17;
        gridBagConstraints.gridwidth=2;
        gridBagConstraints.fill=GridBagConstraints.BOTH;
        gridBagConstraints.insets=new Insets(2,0,2,0);
        add(owner.showToggle,gridBagConstraints);
        gridBagConstraints=null;
        gridBagConstraints=new GridBagConstraints();
        gridBagConstraints.gridx=1;
        gridBagConstraints.gridy=18;
        gridBagConstraints.gridwidth=2;
        gridBagConstraints.fill=GridBagConstraints.CENTER;
        gridBagConstraints.insets=new Insets(2,0,2,0);
        add(owner.statusLabel,gridBagConstraints);
        gridBagConstraints=null;
        gridBagConstraints=new GridBagConstraints();
        gridBagConstraints.gridx=1;
        gridBagConstraints.gridy=19;
        gridBagConstraints.gridwidth=2;
        gridBagConstraints.fill=GridBagConstraints.BOTH;
        gridBagConstraints.insets=new Insets(2,0,2,0);
        add(owner.calculateButton,gridBagConstraints);
        gridBagConstraints=null;
        gridBagConstraints=new GridBagConstraints();
        gridBagConstraints.gridx=1;
        gridBagConstraints.gridy=20;
        gridBagConstraints.gridwidth=2;
        gridBagConstraints.fill=GridBagConstraints.BOTH;
        gridBagConstraints.insets=new Insets(2,0,2,0);
        add(owner.cancelCalculationButton,gridBagConstraints);
        gridBagConstraints=null;
        gridBagConstraints=new GridBagConstraints();
        gridBagConstraints.anchor=GridBagConstraints.WEST;
        gridBagConstraints.gridx=1;
        gridBagConstraints.gridy=21;
        gridBagConstraints.gridwidth=2;
        gridBagConstraints.insets=new Insets(5,0,5,0);
        gridBagConstraints.fill=GridBagConstraints.HORIZONTAL;
        add(bottomSeparator,gridBagConstraints);
        gridBagConstraints=new GridBagConstraints();
        gridBagConstraints.gridx=1;
        gridBagConstraints.gridy=22;
        gridBagConstraints.gridwidth=2;
        gridBagConstraints.fill=GridBagConstraints.BOTH;
        gridBagConstraints.insets=new Insets(2,0,2,0);
        add(owner.saveButton,gridBagConstraints);
        gridBagConstraints=null;
        gridBagConstraints=new GridBagConstraints();
        gridBagConstraints.gridx=1;
        gridBagConstraints.gridy=23;
        gridBagConstraints.gridwidth=2;
        gridBagConstraints.fill=GridBagConstraints.BOTH;
        gridBagConstraints.insets=new Insets(2,0,2,0);
        add(owner.cancelButton,gridBagConstraints);
        gridBagConstraints=null;
        // Reset just before the first calculation and the wait, so the loop starts in the
        // unfinished state.
        finished=false;
        saved=false;
        // ReloadTask is queued for the event thread, while doClick runs the show branch of
        // actionPerformed directly on this thread, so owner.calculation is already set when the
        // wait loop checks it.
        SwingUtilities.invokeLater(new ReloadTask(this,owner));
        owner.calculateButton.doClick();
        // Block until the user saves or cancels and any running analysis has stopped
        if (owner.calculation!=null) {
            // Even after save or cancel, this loop keeps waiting while the calculation reports
            // analysisRunning, so the cleanup below only starts once that flag reads false.
            while (!finished || owner.calculation.analysisRunning) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    // An interrupt ends the session as a cancel would, but in this branch the loop
                    // still waits for analysisRunning to drop.
                    saved=false;
                    finished=true;
                }
            }
        } else {
            // Without a calculation, only finished is polled.
            while (!finished) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    saved=false;
                    finished=true;
                }
            }
        }
        // FinishTask is queued for the event thread; the references below are then dropped on this
        // thread, leaving owner.result for the caller.
        SwingUtilities.invokeLater(new FinishTask(this,owner));
        helpText=null;
        this.inputFile=null;
        this.inputData=null;
        owner.calculation=null;
        correctionRadiusLabel=null;
        correctionRadiusSlider=null;
        starHaloLabel=null;
        starHaloSlider=null;
        starSizeLabel=null;
        starSizeSlider=null;
        peakIntensityLabel=null;
        peakIntensitySlider=null;
        thresholdLabel=null;
        thresholdSlider=null;
        // Controls kept in owner are cleared too, except the toggle, status label and buttons.
        owner.progressBar=null;
        owner.cancelCalculationButton=null;
        // With imageData gone, ReducedToggleListener no longer shows images and only resets the
        // toggle text.
        owner.imageData=null;
        if (owner.starAnalysis!=null) {
            // The analysis fields are cleared before release is called and the analysis is removed
            // from owner.
            owner.starAnalysis.backgroundImage=null;
            owner.starAnalysis.originalImage=null;
            owner.starAnalysis.images=null;
            owner.starAnalysis.stars=null;
            owner.starAnalysis.release();
            owner.starAnalysis=null;
        }
        // Asks the JVM to collect the dropped images now; the JVM may ignore the request.
        System.gc();
    }
    
    /**
     * Only meaningful once the constructor has returned. True only if the session ended through
     * save while a result was present; the result stays in owner.result for the caller.
     */
    final boolean isSaved() {
        return saved;
    }
    
    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // Each command string is checked in turn; since the strings differ, one event runs at most
        // one branch.
        if ("save".equals(actionEvent.getActionCommand())) {
            // Save is ignored until a result exists, so saved is only ever true together with a
            // result.
            if (owner.result!=null) {
                saved=true;
                // Setting finished releases the constructor's wait loop.
                finished=true;
            }
        }
        if ("cancel".equals(actionEvent.getActionCommand())) {
            // Cancel stops any calculation and ends the session unsaved, even when a result
            // exists.
            if (owner.calculation!=null) {
                owner.calculation.cancel(true);
            }
            saved=false;
            finished=true;
        }
        if ("show".equals(actionEvent.getActionCommand())) {
            // removeStars mirrors the checkbox at the moment calculate is pressed.
            if (removeStarsBox.isSelected()) {
                removeStars=true;
            } else {
                removeStars=false;
            }
            // A calculation that is still running is cancelled and replaced, so clicking calculate
            // twice quickly leaves only the second as owner.calculation; a finished one is simply
            // dropped.
            if (owner.calculation!=null) {
                if (!owner.calculation.isDone()) {
                    owner.calculation.cancel(true);
                }
                owner.calculation=null;
            }
            // The new loader takes the current field values; slider moves after this point only
            // affect the next calculate.
            owner.calculation=new StarReducerImageLoader(owner, inputFile, inputData, true, removeStars, correctionRadius, starHaloCorrection, starSizePercent, peakIntensityPercent, thresholdK);
            owner.calculation.addPropertyChangeListener(owner.calculation);
            // Submitted to the shared executor, so the calculation runs on another thread and
            // actionPerformed returns at once.
            ViewerContext.executor.submit(owner.calculation);
        }
        if ("cancel calculate".equals(actionEvent.getActionCommand())) {
            // Stops only the calculation; finished stays false, so the panel stays open and
            // calculate can be pressed again.
            if (owner.calculation!=null) {
                if (!owner.calculation.isDone()) {
                    owner.calculation.cancel(true);
                }
            }
        }
    }
    
    /**
     * Puts this panel into the main window: the tool scroll pane replaces the default content, the
     * split pane loses its right component, and the active viewer is refreshed.
     */
    final void attachToView() {
        setOpaque(true);
        TalbeVik.toolScrollPane.setViewportView(this);
        TalbeVik.toolScrollPane.setVisible(true);
        TalbeVik.mainPanel.remove(TalbeVik.defaultContent);
        TalbeVik.mainPanel.add(TalbeVik.toolScrollPane);
        TalbeVik.mainPanel.updateUI();
        TalbeVik.defaultContent.setVisible(false);
        // The divider location is saved before the right component is removed, so detachFromView
        // can restore it.
        owner.dividerLocation=TalbeVik.splitPane.getDividerLocation();
        TalbeVik.splitPane.remove(TalbeVik.rightComponent);
        // viewChanged is set first; then the viewer chosen by the same two flags is refreshed and
        // has its listeners reattached.
        ViewerContext.viewChanged=true;
            if (TalbeVik.alternativeViewerSupported && TalbeVik.alternativeViewerEnabled) {
                ViewerContext.alternativeViewer.refresh();
            } else {
                ViewerContext.defaultViewer.refresh();
            }
            if (TalbeVik.alternativeViewerSupported && TalbeVik.alternativeViewerEnabled) {
                // Removing each listener before adding it again keeps the viewer from gathering
                // duplicate registrations of itself over repeated calls, since AWT accepts the
                // same listener twice.
                ViewerContext.alternativeViewer.removeMouseListener(ViewerContext.alternativeViewer);
                ViewerContext.alternativeViewer.removeMouseMotionListener(ViewerContext.alternativeViewer);
                ViewerContext.alternativeViewer.removeMouseWheelListener(ViewerContext.alternativeViewer);
                ViewerContext.alternativeViewer.addMouseListener(ViewerContext.alternativeViewer);
                ViewerContext.alternativeViewer.addMouseMotionListener(ViewerContext.alternativeViewer);
                ViewerContext.alternativeViewer.addMouseWheelListener(ViewerContext.alternativeViewer);
            } else {
                ViewerContext.defaultViewer.removeMouseListener(ViewerContext.defaultViewer);
                ViewerContext.defaultViewer.removeMouseMotionListener(ViewerContext.defaultViewer);
                ViewerContext.defaultViewer.removeMouseWheelListener(ViewerContext.defaultViewer);
                ViewerContext.defaultViewer.addMouseListener(ViewerContext.defaultViewer);
                ViewerContext.defaultViewer.addMouseMotionListener(ViewerContext.defaultViewer);
                ViewerContext.defaultViewer.addMouseWheelListener(ViewerContext.defaultViewer);
            }
    }
    
    /**
     * Reverses attachToView: the default content and right component come back, and the divider
     * returns to the location attachToView stored, so attachToView has to run first.
     */
    final void detachFromView() {
        TalbeVik.defaultContent.setVisible(true);
        TalbeVik.mainPanel.remove(TalbeVik.toolScrollPane);
        TalbeVik.mainPanel.add(TalbeVik.defaultContent);
        TalbeVik.mainPanel.updateUI();
        TalbeVik.toolScrollPane.setVisible(false);
        TalbeVik.toolScrollPane.remove(this);
        TalbeVik.splitPane.setRightComponent(TalbeVik.rightComponent);
        TalbeVik.splitPane.setDividerLocation(owner.dividerLocation);
        ViewerContext.viewChanged=true;
            if (TalbeVik.alternativeViewerSupported && TalbeVik.alternativeViewerEnabled) {
                ViewerContext.alternativeViewer.refresh();
            } else {
                ViewerContext.defaultViewer.refresh();
            }
            if (TalbeVik.alternativeViewerSupported && TalbeVik.alternativeViewerEnabled) {
                ViewerContext.alternativeViewer.removeMouseListener(ViewerContext.alternativeViewer);
                ViewerContext.alternativeViewer.removeMouseMotionListener(ViewerContext.alternativeViewer);
                ViewerContext.alternativeViewer.removeMouseWheelListener(ViewerContext.alternativeViewer);
                ViewerContext.alternativeViewer.addMouseListener(ViewerContext.alternativeViewer);
                ViewerContext.alternativeViewer.addMouseMotionListener(ViewerContext.alternativeViewer);
                ViewerContext.alternativeViewer.addMouseWheelListener(ViewerContext.alternativeViewer);
            } else {
                ViewerContext.defaultViewer.removeMouseListener(ViewerContext.defaultViewer);
                ViewerContext.defaultViewer.removeMouseMotionListener(ViewerContext.defaultViewer);
                ViewerContext.defaultViewer.removeMouseWheelListener(ViewerContext.defaultViewer);
                ViewerContext.defaultViewer.addMouseListener(ViewerContext.defaultViewer);
                ViewerContext.defaultViewer.addMouseMotionListener(ViewerContext.defaultViewer);
                ViewerContext.defaultViewer.addMouseWheelListener(ViewerContext.defaultViewer);
            }
    }
}
