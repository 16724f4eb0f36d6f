/*
 * Runs one star reduction or removal on a SwingWorker thread and shares its state with the dialog
 * through the panel. If the panel holds no image yet, the run only loads the file or clones the
 * viewer data, shows it and returns null. Otherwise it rebuilds the star analysis when it is
 * missing or invalid. It does this by calling analyse and prepare directly, then running four
 * stages in turn as workers on MainWindow.executor: initial star map, identify stars, probe
 * positions and luminosity, plus star details when luminosity succeeds. It then runs the removal
 * worker on a clone and returns that result. Stages are polled in one-millisecond sleep loops,
 * progress goes through setProgress to the panel's bar, and done() stores the result and restores
 * the buttons on the event thread.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Raw SwingWorker: doInBackground returns a plain Object, so done() casts get() to Object[]; the
 * listener side only copies progress events to the panel's bar.
 */
class StarReducerImageLoader extends SwingWorker implements PropertyChangeListener 
{
private File file;
/**
 * The two image inputs as passed in; done() sets both to null when the run finishes.
 */
private Object[] imageData;
private boolean showResult, starless;
private float correctionRadius;
float haloCorrection;
private float starSizePercent;
private float peakIntensityPercent;
/**
 * The threshold is used twice: by the initial star map worker and by the removal worker.
 */
private int thresholdK;
/**
 * Set true when the run is made, before it is submitted, and false again only in done(), which
 * also runs when the run is cancelled before or while it starts.
 */
boolean analysisRunning = false;
/**
 * State shared with the dialog and across runs: imageData, starAnalysis, analysisValid and
 * reloadNeeded persist, so a later run can skip loading and analysis.
 */
final StarReductionState panel;
	
	
@Override
public void propertyChange( PropertyChangeEvent propertyChange )
	{
    // Only progress events are forwarded; their value is what loadAndReduce passed to setProgress,
    // from 0 to 100.
    if ( "progress" == propertyChange.getPropertyName() )
    	{
        int progress = (Integer) propertyChange.getNewValue();
        panel.progressBar.setValue( progress );
    	}
	}
	
/**
 * Touches Swing buttons and labels, so construct it on the event dispatch thread. It disables
 * save, calculate and cancel and enables cancel calculation; done() reverses this.
 */
StarReducerImageLoader( StarReductionState starReducerPanel, File pFile, Object[] pImageData, boolean pShowResult, boolean pStarless, float pCorrectionRadius, float pHaloCorrection, float pStarSizePercent, float pPeakIntensityPercent, int pThresholdK )
	{
	super();

	// initialize the thread to load and display the selected file
	
	panel = starReducerPanel;
	
	file = pFile;
	imageData = pImageData;
	showResult = pShowResult;
	starless = pStarless;
	correctionRadius = pCorrectionRadius;
	haloCorrection = pHaloCorrection;
	starSizePercent = pStarSizePercent;
	peakIntensityPercent = pPeakIntensityPercent;
	thresholdK = pThresholdK;

	ViewerState.setBusy( false );
	
	// set up state
	analysisRunning = true;
	panel.statusLabel.setText( "calculating..." );

	// reset buttons
	panel.saveButton.setEnabled( false );
	// The show toggle stays disabled until done() finds a non-null result.
	panel.showToggle.setEnabled( false );
	
	panel.calculateButton.setEnabled( false );
	panel.cancelButton.setEnabled( false );
	panel.cancelCalculationButton.setEnabled( true );
	}
	
/**
 * Returns null on cancellation, on failed analysis and on the load-only pass; otherwise it returns
 * the array from the removal worker. Every exception from a sub-worker's get() is turned into
 * cancel(true), so the isCancelled check after it ends the run.
 */
protected Object[] loadAndReduce()
	{
	Object[] result = null;
	GeneralImageLoader imageLoader;
  	double[] starData;
	
	// Math.min(1, 100) is 1, which moves the bar off zero as soon as the run starts.
	setProgress( Math.min( 1, 100 ) );
	talbeVik.AppLog.log( "STAR REDUCER image loader: starting..." );

	// check for cancellation request
	if ( isCancelled() )
		{
		return null;
		}
	
	// check/load image data
	if ( panel.imageData == null )
		{
		result = null;
		// Only one of the two inputs is expected. When both or neither are set, result stays null
		// and null is stored in panel.imageData below.
		if ( (file != null) && (imageData == null) )
			{
			// load the selected file in this worker thread
			talbeVik.AppLog.log( "STAR REDUCER image loader: loading file: " + file.getAbsolutePath() );
			// The frame is loaded as the frame list loads it, with no masters and no registration.
			imageLoader = GeneralImageLoader.linear( file );
			// The loader runs on its own worker. This thread polls isDone every millisecond
			// instead of blocking in get(), so it can notice its own cancellation and cancel the
			// loader.
			imageLoader.execute();
			// wait for completion
			while ( !imageLoader.isDone() )
				{
				// check for cancellation request
				if ( isCancelled() )
					{
					imageLoader.cancel( true );
					return null;
					}
				
				try
					{
					Thread.sleep( 1 );
					}
				catch ( InterruptedException e )
					{
					imageLoader.cancel( true );
					imageLoader = null;
					return null;
					}
				
				if ( panel.reloadNeeded )
					{
					// Loader progress 0 to 100 maps to 1 to 99. For example, 50 gives 1 + 0.98 ×
					// 50 = 50, and 100 gives 99.
					setProgress( Math.min( (int)( 1 + 0.98F * (float)imageLoader.getProgress() ), 100 ) );
					}
				else
					{
					setProgress( Math.min( 1, 100 ) );
					}
				}		
			try
				{
				result = imageLoader.get();
				if ( imageLoader.isLoaded() )
					{
					// update the star related data if they exist in the data
					starData = null;
					// Slot 42 of the loaded data holds the star data. It replaces column 10 of the
					// file table row whose file has the same path string; a null slot writes null
					// there.
					if ( result[42] != null )
						{
						starData = (double[])result[42];
						}
					
					// update the corresponding file table entry
					File changedFile = imageLoader.getFile();

					int fileCount = MainWindow.fileTable.length;
					// Only the first matching row is updated, and no row changes when none
					// matches.
					for ( int index = 0; index < fileCount; index++ )
						{
						File windowFile = (File)MainWindow.fileTable[ index ][ 0 ];
						if ( changedFile.toString().equals( windowFile.toString() ) )
							{
							MainWindow.fileTable[ index ][ 10 ] = starData;
							break;
							}
						}
					}
				}
			catch ( InterruptedException e )
				{
				cancel( true );
				}
			catch ( ExecutionException e )
				{
				ErrorReporter.report( e, new String( "GeneralImageLoader" ) );
				cancel( true );
				}
			catch ( CancellationException e )
				{
				cancel( true );
				}
			imageLoader = null;
			
			// check for cancellation request
			if ( isCancelled() )
				{
				return null;
				}
			}
		else if ( (file == null) && (imageData != null) )
			{
			// clone the data in the image viewer
			talbeVik.AppLog.log( "STAR REDUCER image loader: cloning image viewer data..." );
			// Slot 0 of the viewer data is shown as the main window's file name.
			MainWindow.fileNameLabel.setText( (String)imageData[ 0 ] );
			result = ImageDataCloner.cloneData( imageData, false );
			
			// check for cancellation request
			if ( isCancelled() )
				{
				return null;
				}
			}
		
		// This becomes the panel's base image; while it is set, later runs skip this whole branch.
		panel.imageData = result;
		result = null;

		// render clone image
		ViewerState.rendered = false;
		// ViewerState.rendered is cleared before loading and polled until the viewer sets it. An
		// interrupt without cancellation keeps the loop waiting.
		ImageViewerLoader.load( panel.imageData );

		while ( !(ViewerState.rendered) )
			{
			try
				{
				Thread.sleep( 1 );
				}
			catch ( InterruptedException e )
				{
				if ( isCancelled() )
					{
					return null;
					}
				}
			}
			
		// re-register the view's own mouse listeners and redraw it
		if ( (TalbeVik.alternativeViewerSupported) && (TalbeVik.alternativeViewerEnabled) )
			{
			// Removing each listener before adding it back leaves the view registered exactly once
			// for each kind of mouse event.
			ViewerContext.alternativeViewer.removeMouseListener( ViewerContext.alternativeViewer );
			ViewerContext.alternativeViewer.removeMouseMotionListener( ViewerContext.alternativeViewer );
			ViewerContext.alternativeViewer.removeMouseWheelListener( ViewerContext.alternativeViewer );
			ViewerContext.alternativeViewer.addMouseListener( ViewerContext.alternativeViewer );
			ViewerContext.alternativeViewer.addMouseMotionListener( ViewerContext.alternativeViewer );
			ViewerContext.alternativeViewer.addMouseWheelListener( ViewerContext.alternativeViewer );
			ViewerContext.alternativeViewer.refresh();
			}
		else
			{
			MainWindow.standardView.removeMouseListener( MainWindow.standardView );
			MainWindow.standardView.removeMouseMotionListener( MainWindow.standardView );
			MainWindow.standardView.removeMouseWheelListener( MainWindow.standardView );
			MainWindow.standardView.addMouseListener( MainWindow.standardView );
			MainWindow.standardView.addMouseMotionListener( MainWindow.standardView );
			MainWindow.standardView.addMouseWheelListener( MainWindow.standardView );
			MainWindow.standardView.repaint();
			}
			
		// The load-only pass returns no result, so done() leaves save and show disabled and
		// another calculate is needed for the reduction.
		return null;
		}
	
	if ( isCancelled() )
		{
		return null;
		}
	// reloadNeeded selects the progress scale. When set, the stages step 5, 10 and so on up to 45,
	// and the removal maps onto 50 to 99. Otherwise the bar stays at 1 until the reducer starts at
	// 5 and 10, and the removal maps onto 10 to 99.
	if ( panel.reloadNeeded )
		{
		setProgress( Math.min( 5, 100 ) );
		}
	else
		{
		setProgress( Math.min( 1, 100 ) );
		}
	
	// check if star analysis needs rebuilding
	if ( (panel.starAnalysis == null) || (!(panel.analysisValid)) )
		{
		// need to perform star analysis before mapping stars
		panel.statusLabel.setText( "analysing stars..." );
		
		// get image file path from image data object
		String imageFilePath = ( (File)panel.imageData[ 16 ] ).toString();
		
		talbeVik.AppLog.log( "STAR REDUCER image loader: starting star analysis..." );
		panel.starAnalysis = new StarAnalysis();
		// analyse and prepare run on this thread; only the later stages are submitted as separate
		// workers.
		panel.starAnalysis.analyse( panel.imageData, false, imageFilePath, false, 500, true );
		
		// check for cancellation request
		if ( isCancelled() )
			{
			// Every cancellation exit from here on releases the analysis and sets it to null, so
			// the next run starts it again from scratch.
			panel.starAnalysis.release();
			panel.starAnalysis = null;
			return null;
			}
	
		if ( panel.reloadNeeded )
			{
			setProgress( Math.min( 10, 100 ) );
			}
		else
			{
			setProgress( Math.min( 1, 100 ) );
			}
		
		panel.starAnalysis.prepare();

		if ( isCancelled() )
			{
			panel.starAnalysis.release();
			panel.starAnalysis = null;
			return null;
			}
	
		// create a starmap for the image
		talbeVik.AppLog.log( "STAR REDUCER image loader: creating star map..." );
		// Each stage worker is kept on the analysis while it runs and set back to null after its
		// get().
		panel.starAnalysis.initialStarMapWorker = panel.starAnalysis.new InitialStarMapWorker( true, thresholdK );
		if ( panel.reloadNeeded )
			{
			setProgress( Math.min( 15, 100 ) );
			}
		else
			{
			setProgress( Math.min( 1, 100 ) );
			}
		
    	// submit star map worker to executor
		MainWindow.executor.submit( panel.starAnalysis.initialStarMapWorker );

		// wait for star map worker to complete
        while( !(panel.starAnalysis.initialStarMapWorker.isDone()) )
        	{
    		try
    			{
                // An interrupt becomes cancel(true), which the isCancelled check in the same
                // iteration then handles by cancelling the stage worker.
                Thread.sleep( 1 );
    			}
    		catch ( InterruptedException exception )
    			{
    			cancel( true );
    			}
			if ( isCancelled() )
				{
				// cancel star map worker
				panel.starAnalysis.initialStarMapWorker.cancel( true );
				panel.starAnalysis.release();
				panel.starAnalysis = null;
				return null;
				}
        	}
		try
			{
			// Only exceptions matter here; the star map worker's return value is not used.
			panel.starAnalysis.initialStarMapWorker.get();
			}
		catch ( InterruptedException exception )
			{
			cancel( true );
			}
		catch ( ExecutionException exception )
			{
			ErrorReporter.report( exception, new String( "starAnalysis.createInitialStarMapWorker" ) );
			cancel( true );
			}
		catch ( CancellationException exception )
			{
			cancel( true );
			}
		panel.starAnalysis.initialStarMapWorker = null;

		if ( isCancelled() )
			{
			panel.starAnalysis.release();
			panel.starAnalysis = null;
			return null;
			}
	
		// identify stars
		talbeVik.AppLog.log( "STAR REDUCER image loader: identifying stars..." );
		panel.starAnalysis.identifyStarsWorker = panel.starAnalysis.new IdentifyStarsWorker();
		if ( panel.reloadNeeded )
			{
			setProgress( Math.min( 20, 100 ) );
			}
		else
			{
			setProgress( Math.min( 1, 100 ) );
			}
		
    	// submit identify stars worker to executor
		MainWindow.executor.submit( panel.starAnalysis.identifyStarsWorker );

		// wait for identify stars worker to complete
        while( !(panel.starAnalysis.identifyStarsWorker.isDone()) )
        	{
    		try
    			{
                Thread.sleep( 1 );
    			}
    		catch ( InterruptedException exception )
    			{
    			cancel( true );
    			}
			if ( isCancelled() )
				{
				// cancel identify stars worker
				panel.starAnalysis.identifyStarsWorker.cancel( true );
				panel.starAnalysis.release();
				panel.starAnalysis = null;
				return null;
				}
        	}

		// If this is false, including when get() throws, probing, luminosity and details are
		// skipped, and analysisValid stays false.
		boolean started = false;
		// Reset before get(), so an identification that fails or throws leaves the analysis marked
		// invalid.
		panel.analysisValid = false;
		try
			{
			started = panel.starAnalysis.identifyStarsWorker.get();
			}
		catch ( InterruptedException exception )
			{
			cancel( true );
			}
		catch ( ExecutionException exception )
			{
			ErrorReporter.report( exception, new String( "starAnalysis.identifyStarsWorker" ) );
			cancel( true );
			}
		catch ( CancellationException exception )
			{
			cancel( true );
			}
		panel.starAnalysis.identifyStarsWorker = null;

		if ( isCancelled() )
			{
			panel.starAnalysis.release();
			panel.starAnalysis = null;
			return null;
			}
		
		// When identification reports false, control falls through to the isCancelled check and
		// then to the failure branch at the end, which releases the analysis and returns null.
		if ( started )
			{
			// probe star positions
			talbeVik.AppLog.log( "STAR REDUCER image loader: probing star positions..." );
			panel.starAnalysis.probingWorker = panel.starAnalysis.new StarPositionProbingWorker();
			if ( panel.reloadNeeded )
				{
				setProgress( Math.min( 25, 100 ) );
				}
			else
				{
				setProgress( Math.min( 1, 100 ) );
				}
			
	    	// submit probing worker to executor
			MainWindow.executor.submit( panel.starAnalysis.probingWorker );

			// wait for probing worker to complete
	        while( !(panel.starAnalysis.probingWorker.isDone()) )
	        	{
	    		try
	    			{
	                Thread.sleep( 1 );
	    			}
	    		catch ( InterruptedException exception )
	    			{
	    			cancel( true );
	    			}
				if ( isCancelled() )
					{
					// cancel probing worker
					panel.starAnalysis.probingWorker.cancel( true );
					panel.starAnalysis.release();
					panel.starAnalysis = null;
					return null;
					}
	        	}
			try
				{
				panel.starAnalysis.probingWorker.get();
				}
			catch ( InterruptedException exception )
				{
				cancel( true );
				}
			catch ( ExecutionException exception )
				{
				ErrorReporter.report( exception, new String( "starAnalysis.ProbingStarPositionsWorker" ) );
				cancel( true );
				}
			catch ( CancellationException exception )
				{
				cancel( true );
				}
			panel.starAnalysis.probingWorker = null;
	
			if ( isCancelled() )
				{
				panel.starAnalysis.release();
				panel.starAnalysis = null;
				return null;
				}
		
			// create background profiles
			talbeVik.AppLog.log( "STAR REDUCER image loader: getting FWHM estimates..." );
			panel.starAnalysis.luminosityWorker = panel.starAnalysis.new LuminosityProfileWorker( null );
			if ( panel.reloadNeeded )
				{
				setProgress( Math.min( 30, 100 ) );
				}
			else
				{
				setProgress( Math.min( 1, 100 ) );
				}
			
	    	// submit luminosity profile worker to executor
			MainWindow.executor.submit( panel.starAnalysis.luminosityWorker );
		
			// wait for luminosity profile worker to complete
	        while( !(panel.starAnalysis.luminosityWorker.isDone()) )
	        	{
	    		try
	    			{
	                Thread.sleep( 1 );
	    			}
	    		catch ( InterruptedException exception )
	    			{
	    			cancel( true );
	    			}
				if ( isCancelled() )
					{
					// cancel luminosity profile worker
					panel.starAnalysis.luminosityWorker.cancel( true );
					panel.starAnalysis.release();
					panel.starAnalysis = null;
					return null;
					}
	        	}
			panel.analysisValid = false;
			try
				{
				// The luminosity worker's boolean decides whether star details are computed at
				// all; false leaves the analysis invalid.
				panel.analysisValid = panel.starAnalysis.luminosityWorker.get();
				}
			catch ( InterruptedException exception )
				{
				cancel( true );
				}
			catch ( ExecutionException exception )
				{
				ErrorReporter.report( exception, new String( "starAnalysis.StarLuminosityBackGroundProfilesNoiseAndFHWMWorker" ) );
				cancel( true );
				}
			catch ( CancellationException exception )
				{
				cancel( true );
				}
			panel.starAnalysis.luminosityWorker = null;
	
			if ( isCancelled() )
				{
				panel.starAnalysis.release();
				panel.starAnalysis = null;
				return null;
				}
	
			if ( panel.analysisValid )
				{
				// calculate star details
				if ( panel.reloadNeeded )
					{
					setProgress( Math.min( 35, 100 ) );
					}
				else
					{
					setProgress( Math.min( 1, 100 ) );
					}
				panel.starAnalysis.starDetailsWorker = panel.starAnalysis.new StarDetailsWorker( false, true );
				
		    	// submit star details worker to executor
				MainWindow.executor.submit( panel.starAnalysis.starDetailsWorker );

				// wait for star details worker to complete
	            while( !(panel.starAnalysis.starDetailsWorker.isDone()) )
	            	{
	        		// This loop has no isCancelled exit. An interrupt cancels the details worker
	        		// itself, and the loop then ends because a cancelled worker counts as done.
	        		try
	        			{
		                Thread.sleep( 1 );
	        			}
	        		catch ( InterruptedException exception )
	        			{
	        			panel.starAnalysis.starDetailsWorker.cancel( true );
	        			}
	            	}
				try
					{
					// The details worker's boolean becomes the final analysisValid. If get()
					// throws, the run is cancelled and ends at the check below.
					panel.analysisValid = panel.starAnalysis.starDetailsWorker.get();
					}
		    	catch ( InterruptedException exception )
		    		{
		    		cancel( true );
		    		}
		    	catch ( ExecutionException exception )
		    		{
		    		ErrorReporter.report( exception, new String( "starAnalysis.starDetailsWorker" ) );
		    		cancel( true );
		    		}
		    	catch ( CancellationException exception )
		    		{
		    		cancel( true );
		    		}
				panel.starAnalysis.starDetailsWorker = null;
				}
			}
	
		if ( isCancelled() )
			{
			panel.starAnalysis.release();
			panel.starAnalysis = null;
			return null;
			}
		}
	
	// Reached after a fresh analysis and also directly when a valid analysis is kept from an
	// earlier run. In that case, slider changes that leave the analysis in place only repeat the
	// removal step.
	if ( panel.analysisValid )
		{
		panel.statusLabel.setText( "starting reducer/remover" );
		
		if ( isCancelled() )
			{
			panel.starAnalysis.release();
			panel.starAnalysis = null;
			return null;
			}
		
		if ( panel.reloadNeeded )
			{
			setProgress( Math.min( 40, 100 ) );
			}
		else
			{
			setProgress( Math.min( 5, 100 ) );
			}
		// The removal worker receives a clone made from panel.imageData, not panel.imageData
		// itself.
		talbeVik.AppLog.log( "STAR REDUCER image loader: creating clone for reducer..." );
		// clone the image data for the reducer to work on
		result = ImageDataCloner.cloneData( panel.imageData, false );
		
		// reduce star sizes
		talbeVik.AppLog.log( "STAR REDUCER image loader: reducing/removing stars..." );
		if ( panel.reloadNeeded )
			{
			setProgress( Math.min( 45, 100 ) );
			}
		else
			{
			setProgress( Math.min( 10, 100 ) );
			}
		// The removal worker receives every value captured by the constructor, including the
		// remove-stars choice.
		panel.starAnalysis.starRemovalWorker = new StarRemovalWorker( panel.starAnalysis, result, starless, correctionRadius, haloCorrection, starSizePercent, peakIntensityPercent, thresholdK );
		
		// submit clone star removal worker
		MainWindow.executor.submit( panel.starAnalysis.starRemovalWorker );

		// wait for full clone star removal worker to complete
        while( !(panel.starAnalysis.starRemovalWorker.isDone()) )
        	{
    		try
    			{
                Thread.sleep( 1 );
    			}
    		catch ( InterruptedException exception )
    			{
    			cancel( true );
    			}
			if ( isCancelled() )
				{
				// cancel clone star removal worker
				panel.starAnalysis.starRemovalWorker.cancel( true );
				panel.starAnalysis.release();
				panel.starAnalysis = null;
				return null;
				}
			if ( panel.reloadNeeded )
				{
				// Removal progress p maps to 50 + 0.49p, so 100 gives 99, and 100 is set only
				// after get() returns. Without reloadNeeded it maps to 10 + 0.89p; for example, 50
				// gives 54.
				setProgress( Math.min( (int)( 50 + 0.49 * (float)panel.starAnalysis.starRemovalWorker.getProgress() ), 100 ) );
				}
			else
				{
				setProgress( Math.min( (int)( 10 + 0.89 * (float)panel.starAnalysis.starRemovalWorker.getProgress() ), 100 ) );
				}
            // A new ReducerProgressUpdater is posted to the event thread on every iteration of
            // this loop.
            SwingUtilities.invokeLater( new ReducerProgressUpdater( this ) );
        	}
		try
			{
			result = (Object[])panel.starAnalysis.starRemovalWorker.get();
			}
		catch ( InterruptedException exception )
			{
			cancel( true );
			}
		catch ( ExecutionException exception )
			{
			ErrorReporter.report( exception, new String( "starAnalysis.CreateStarLessImageObject" ) );
			cancel( true );
			}
		catch ( CancellationException exception )
			{
			cancel( true );
			}
		panel.starAnalysis.starRemovalWorker = null;

		if ( isCancelled() )
			{
			panel.starAnalysis.release();
			panel.starAnalysis = null;
			return null;
			}
		
		// set progress to complete
		setProgress( Math.min( 100, 100 ) );
		
		// reducer dialog no longer needs recalculating
		panel.reloadNeeded = false;

		// The viewer shows the result only when requested. Either way the array is returned, and
		// done() stores it in panel.result.
		if ( showResult )
			{
			// render result image
			ViewerState.rendered = false;
			ImageViewerLoader.load( result );
	
			// Same render wait as for the base image: it keeps polling until the viewer sets
			// rendered, and leaves only on an interrupt during cancellation.
			while ( !(ViewerState.rendered) )
				{
				try
					{
					Thread.sleep( 1 );
					}
				catch ( InterruptedException e )
					{
					if ( isCancelled() )
						{
						return null;
						}
					}
				}
		
			// re-register the view's own mouse listeners and redraw it
			if ( (TalbeVik.alternativeViewerSupported) && (TalbeVik.alternativeViewerEnabled) )
				{
				ViewerContext.alternativeViewer.removeMouseListener( ViewerContext.alternativeViewer );
				ViewerContext.alternativeViewer.removeMouseMotionListener( ViewerContext.alternativeViewer );
				ViewerContext.alternativeViewer.removeMouseWheelListener( ViewerContext.alternativeViewer );
				ViewerContext.alternativeViewer.addMouseListener( ViewerContext.alternativeViewer );
				ViewerContext.alternativeViewer.addMouseMotionListener( ViewerContext.alternativeViewer );
				ViewerContext.alternativeViewer.addMouseWheelListener( ViewerContext.alternativeViewer );
				ViewerContext.alternativeViewer.refresh();
				}
			else
				{
				MainWindow.standardView.removeMouseListener( MainWindow.standardView );
				MainWindow.standardView.removeMouseMotionListener( MainWindow.standardView );
				MainWindow.standardView.removeMouseWheelListener( MainWindow.standardView );
				MainWindow.standardView.addMouseListener( MainWindow.standardView );
				MainWindow.standardView.addMouseMotionListener( MainWindow.standardView );
				MainWindow.standardView.addMouseWheelListener( MainWindow.standardView );
				MainWindow.standardView.repaint();
				}
			
			// reducer dialog no longer needs recalculating
			panel.reloadNeeded = false;
			return result;
			}
		else
			{
			// reducer dialog no longer needs recalculating
			panel.reloadNeeded = false;
			return result;
			}
		}
	else
		{
		// star analysis failed
		panel.reloadNeeded = true;
		// Failed analysis: reloadNeeded is set and the analysis is released and nulled, so the
		// next run rebuilds it with the full progress scale.
		panel.starAnalysis.release();
		panel.starAnalysis = null;
		setProgress( Math.min( 100, 100 ) );
		return null;
		}
	}

@Override
public void done()
	{
    try
    	{
        // get() rethrows the worker's failure. A cancelled run throws CancellationException, which
        // clears the result and keeps save and show disabled.
        panel.result = (Object[])get();
    	if ( panel.result != null )
    		{
    		// starless holds the remove stars choice of this run
    		panel.starless = starless;
    		panel.saveButton.setEnabled( true );
    		panel.showToggle.setEnabled( true );
    		}
        }
    catch ( InterruptedException e )
    	{
        panel.result = null;
        panel.saveButton.setEnabled( false );
        panel.showToggle.setEnabled( false );
        }
    catch ( ExecutionException e )
    	{
    	ErrorReporter.report( e, new String( "StarReducerImageLoader" ) );
        panel.result = null;
        panel.saveButton.setEnabled( false );
        panel.showToggle.setEnabled( false );
        }
    catch ( CancellationException e ) 
    	{
        panel.result = null;
        panel.saveButton.setEnabled( false );
        panel.showToggle.setEnabled( false );
    	}
    // The rest runs for every outcome. It drops the input references, marks the run finished,
    // resets the toggle and status text, and restores the buttons the constructor changed, with
    // calculate and cancel enabled and cancel calculation disabled.
    file = null;
    imageData = null;
    analysisRunning = false;
    panel.showToggle.setText( "show original/reduced" );
    panel.showToggle.setSelected( true );
    panel.statusLabel.setText( "click on calculate" );
    panel.calculateButton.setEnabled( true );
    panel.cancelButton.setEnabled( true );
    panel.cancelCalculationButton.setEnabled( false );
    // Zeroing the bar readies it for the next run, whose first setProgress call sets it to 1.
    panel.progressBar.setValue( 0 );
	}


@Override
protected Object doInBackground()
	{
	// Runs on the SwingWorker thread; the returned array reaches done() through get().
	return loadAndReduce();
	}
	
}
