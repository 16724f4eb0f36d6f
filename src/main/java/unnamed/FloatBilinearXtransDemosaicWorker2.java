/*
 * Fills in missing colour channels of a shared interleaved float image held by a
 * FloatXTransDemosaic, on a background Swing thread, for one horizontal band of rows. The band is
 * walked in 6×6 tiles, and within each tile fixed offsets from the source pick the pixels to fill.
 * Three passes run one after another over the whole band: channel 1 from two neighbours, channel 2
 * from two neighbours, then channel 1 again from a weighted mean of four neighbours. Every value
 * written is capped at 1. The worker checks for cancellation after each tile row, and done()
 * reports any failure once the work ends.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class FloatBilinearXtransDemosaicWorker2 extends SwingWorker 
{
	/**
	 * The image being changed in place; all reads and writes go straight to source.pixels, so the
	 * caller sees the results in that array with no copy step.
	 */
	final FloatXTransDemosaic source;
	/**
	 * Half-open band of image rows [startRow, endRow) whose tiles this worker handles, after
	 * clamping in the constructor.
	 */
	private int startRow, endRow;
	
	FloatBilinearXtransDemosaicWorker2( FloatXTransDemosaic x, int fromY, int toY )
	{
		super();
		source = x;
		startRow = fromY;
		// Keeps a 6-row margin at the top, because the passes read up to two rows above a tile
		// pixel plus the source offsets; for example fromY 0 becomes 6.
		if( startRow < 6 ) startRow = 6;
		endRow = toY;
		// Keeps a 6-row margin at the bottom; with height 100, any toY above 94 becomes 94, so
		// tile rows 6, 12, … 90 are the last ones processed when fromY is 0.
		if( endRow > source.height - 6 ) endRow = source.height - 6;
	}
	
	/**
	 * Runs the three interpolation passes over the band and returns null in every case. If it
	 * stops early on cancellation, tiles already written keep their new values.
	 */
	protected Void demosaic()
	{	
		if( isCancelled() ) return( null );
		// Progress is only ever 1 here and 100 at the end; a cancelled run never reaches 100.
		setProgress( 1 );
				
		// Channel 1: mean of the two neighbours along one axis, capped at 1
		for( int row = startRow; row < endRow; row += 6 )
		{
			int rowFe = row * source.rowStride;		
			// The column index is in array units, so it steps one tile (6 pixels) at a time and
			// skips a 6-pixel margin at each edge; with pixelStride 3 and rowStride 300, col takes
			// 18, 36, … 270, which is 15 tiles.
			for( int col = 6 * source.pixelStride; col < source.rowStride - 6 * source.pixelStride; col += 6 * source.pixelStride )
			{
				// Array index of the tile's top-left pixel. Adding 1 or 2 to a pixel index below
				// selects that pixel's channel 1 or 2 within the interleaved layout.
				int pix_bas = col + rowFe;
				int pix_x = pix_bas + source.verticalPairOffset1;
				int pix_xx = pix_bas + source.horizontalPairOffset1;
				int pix_xy = pix_bas + source.horizontalPairOffset2;
				int pix_y = pix_bas + source.verticalPairOffset2;
								
				// Vertical pair positions average the values directly above and below
				// (±rowStride), while horizontal pairs in the next lines average left and right
				// (±pixelStride). For example, 0.8 and 1.4 give 1.1, which the min caps to 1.0;
				// there is no lower clamp.
				source.pixels[ pix_x + 1 ] = StrictMath.min( ( ( source.pixels[ pix_x - source.rowStride + 1 ] + source.pixels[ pix_x + source.rowStride + 1] ) / 2.0f ), 1.0f );
				source.pixels[ pix_xx + 1 ] = StrictMath.min( ( ( source.pixels[ pix_xx - source.pixelStride + 1 ] + source.pixels[ pix_xx + source.pixelStride + 1] ) / 2.0f ), 1.0f );
				source.pixels[ pix_xy + 1 ] = StrictMath.min( ( ( source.pixels[ pix_xy - source.pixelStride + 1 ] + source.pixels[ pix_xy + source.pixelStride + 1] ) / 2.0f ), 1.0f );
				source.pixels[ pix_y + 1 ] = StrictMath.min( ( ( source.pixels[ pix_y - source.rowStride + 1 ] + source.pixels[ pix_y + source.rowStride + 1] ) / 2.0f ), 1.0f );
			}
			// Cancellation is checked once per tile row, so a cancel takes effect after at most
			// one full row of tiles.
			if( isCancelled() ) return( null );
		}
		
		// Channel 2: mean of the two neighbours along one axis, capped at 1
		for( int row = startRow; row < endRow; row += 6 )
		{
			int rowFe = row * source.rowStride;			
			for( int col = 6 * source.pixelStride; col < source.rowStride - 6 * source.pixelStride; col += 6 * source.pixelStride )
			{
				int pix_bas = col + rowFe;
				// Eight pixel positions per tile whose channel 2 is filled; the vertical ones
				// average above and below, and the horizontal ones average left and right.
				int grs = pix_bas + source.verticalPairOffset3;
				int grs2 = pix_bas + source.horizontalPairOffset3;
				int grs3 = pix_bas + source.horizontalPairOffset4;
				int grs4 = pix_bas + source.verticalPairOffset4;
				int grs5 = pix_bas + source.verticalPairOffset5;
				int grs6 = pix_bas + source.horizontalPairOffset5;
				int grs7 = pix_bas + source.horizontalPairOffset6;
				int grs8 = pix_bas + source.verticalPairOffset6;
								
				// Same two-neighbour mean as the first pass, applied to channel 2 (index +2); the
				// order of these eight writes does not change the result, because each reads only
				// its own row or column neighbours.
				source.pixels[ grs3 + 2 ] = StrictMath.min( ( ( source.pixels[ grs3 + 2 - source.pixelStride ] + source.pixels[ grs3 + 2 + source.pixelStride ] ) / 2.0f ), 1.0f );
				source.pixels[ grs2 + 2 ] = StrictMath.min( ( ( source.pixels[ grs2 + 2 - source.pixelStride ] + source.pixels[ grs2 + 2 + source.pixelStride ] ) / 2.0f ), 1.0f );
				source.pixels[ grs5 + 2 ] = StrictMath.min( ( ( source.pixels[ grs5 + 2 - source.rowStride ] + source.pixels[ grs5 + 2 + source.rowStride ] ) / 2.0f ), 1.0f );
				source.pixels[ grs8 + 2 ] = StrictMath.min( ( ( source.pixels[ grs8 + 2 - source.rowStride ] + source.pixels[ grs8 + 2 + source.rowStride ] ) / 2.0f ), 1.0f );
				source.pixels[ grs + 2 ] = StrictMath.min( ( ( source.pixels[ grs + 2 - source.rowStride ] + source.pixels[ grs + 2 + source.rowStride ] ) / 2.0f ), 1.0f );
				source.pixels[ grs4 + 2 ] = StrictMath.min( ( ( source.pixels[ grs4 + 2 - source.rowStride ] + source.pixels[ grs4 + 2 + source.rowStride ] ) / 2.0f ), 1.0f );
				source.pixels[ grs6 + 2 ] = StrictMath.min( ( ( source.pixels[ grs6 + 2 - source.pixelStride ] + source.pixels[ grs6 + 2 + source.pixelStride ] ) / 2.0f ), 1.0f );
				source.pixels[ grs7 + 2 ] = StrictMath.min( ( ( source.pixels[ grs7 + 2 - source.pixelStride ] + source.pixels[ grs7 + 2 + source.pixelStride ] ) / 2.0f ), 1.0f );
			}
			if( isCancelled() ) return( null );
		}
		
		// Channel 1: weighted mean of four neighbours, the two adjacent ones counting double, capped at 1
		for( int row = startRow; row < endRow; row += 6 )
		{			
			int rowFe = row * source.rowStride;		
			for( int col = 6 * source.pixelStride; col < source.rowStride - 6 * source.pixelStride; col += 6 * source.pixelStride )
			{
				// Sixteen positions per tile get channel 1 from four neighbours: the two adjacent
				// ones on one side weigh 2, and the two at distance 2 on the opposite sides weigh
				// 1, for a total weight of 6.
				int pix_bas = col + rowFe;
				int downRight1 = pix_bas + source.downRightOffset1;
				int downLeft1 = pix_bas + source.downLeftOffset1;
				int downRight2 = pix_bas + source.downRightOffset2;
				int downLeft2 = pix_bas + source.downLeftOffset2;
				int verticalPair1 = pix_bas + source.verticalPairOffset1;
				int horizontalPair1 = pix_bas + source.horizontalPairOffset1;
				int upRight1 = pix_bas + source.upRightOffset1;
				int upLeft1 = pix_bas + source.upLeftOffset1;
				int upRight2 = pix_bas + source.upRightOffset2;
				int upLeft2 = pix_bas + source.upLeftOffset2;
				int downRight3 = pix_bas + source.downRightOffset3;
				int downLeft3 = pix_bas + source.downLeftOffset3;
				int downRight4 = pix_bas + source.downRightOffset4;
				int downLeft4 = pix_bas + source.downLeftOffset4;
				int horizontalPair2 = pix_bas + source.horizontalPairOffset2;
				int verticalPair2 = pix_bas + source.verticalPairOffset2;
				int upRight3 = pix_bas + source.upRightOffset3;
				int upLeft3 = pix_bas + source.upLeftOffset3;
				int upRight4 = pix_bas + source.upRightOffset4;
				int upLeft4 = pix_bas + source.upLeftOffset4;
				
				// Upper and left neighbours adjacent
				source.pixels[ upLeft1 + 1 ] = StrictMath.min( 
						
						(
							2.0f * source.pixels[ upLeft1 + 1 - source.rowStride ] + 2.0f * source.pixels[ upLeft1 + 1 - source.pixelStride ] + 
							source.pixels[ upLeft1 + 1 + 2 * source.rowStride ] + source.pixels[ upLeft1 + 1 + 2 * source.pixelStride ]
						) / 6.0f, 1.0f );
				
				// For example, adjacent values 0.6 and 0.6 with far values 0.3 and 0.3 give (1.2 +
				// 1.2 + 0.3 + 0.3) / 6 = 0.5; the result is capped at 1 as in the other passes.
				source.pixels[ upLeft4 + 1 ] = StrictMath.min( 
						
						(
							2.0f * source.pixels[ upLeft4 + 1 - source.rowStride ] + 2.0f * source.pixels[ upLeft4 + 1 - source.pixelStride ] + 
							source.pixels[ upLeft4 + 1 + 2 * source.rowStride ] + source.pixels[ upLeft4 + 1 + 2 * source.pixelStride ]
						) / 6.0f, 1.0f );
				
				source.pixels[ upLeft3 + 1 ] = StrictMath.min( 
						
						(
							2.0f * source.pixels[ upLeft3 + 1 - source.rowStride ] + 2.0f * source.pixels[ upLeft3 + 1 - source.pixelStride ] + 
							source.pixels[ upLeft3 + 1 + 2 * source.rowStride ] + source.pixels[ upLeft3 + 1 + 2 * source.pixelStride ]
						) / 6.0f, 1.0f );
				
				source.pixels[ upLeft2 + 1 ] = StrictMath.min( 
						
						(
							2.0f * source.pixels[ upLeft2 + 1 - source.rowStride ] + 2.0f * source.pixels[ upLeft2 + 1 - source.pixelStride ] + 
							source.pixels[ upLeft2 + 1 + 2 * source.rowStride ] + source.pixels[ upLeft2 + 1 + 2 * source.pixelStride ]
						) / 6.0f, 1.0f );
				
				// Lower and left neighbours adjacent
				source.pixels[ downLeft3 + 1 ] = StrictMath.min( 
						
						(
							source.pixels[ downLeft3 + 1 - 2 * source.rowStride ] + 2.0f * source.pixels[ downLeft3 + 1 - source.pixelStride ] + 
							2.0f * source.pixels[ downLeft3 + 1 + source.rowStride ] + source.pixels[ downLeft3 + 1 + 2 * source.pixelStride ]
						) / 6.0f, 1.0f );
				
				// Mirrored form: the adjacent, double-weighted neighbours are the one below
				// (+rowStride) and the one to the left, and the far ones are two rows up and two
				// pixels right.
				source.pixels[ downLeft1 + 1 ] = StrictMath.min( 
						
						(
							source.pixels[ downLeft1 + 1 - 2 * source.rowStride ] + 2.0f * source.pixels[ downLeft1 + 1 - source.pixelStride ] + 
							2.0f * source.pixels[ downLeft1 + 1 + source.rowStride ] + source.pixels[ downLeft1 + 1 + 2 * source.pixelStride ]
						) / 6.0f, 1.0f );
				
				source.pixels[ downLeft2 + 1 ] = StrictMath.min( 
						
						(
							source.pixels[ downLeft2 + 1 - 2 * source.rowStride ] + 2.0f * source.pixels[ downLeft2 + 1 - source.pixelStride ] + 
							2.0f * source.pixels[ downLeft2 + 1 + source.rowStride ] + source.pixels[ downLeft2 + 1 + 2 * source.pixelStride ]
						) / 6.0f, 1.0f );
				
				source.pixels[ downLeft4 + 1 ] = StrictMath.min( 
						
						(
							source.pixels[ downLeft4 + 1 - 2 * source.rowStride ] + 2.0f * source.pixels[ downLeft4 + 1 - source.pixelStride ] + 
							2.0f * source.pixels[ downLeft4 + 1 + source.rowStride ] + source.pixels[ downLeft4 + 1 + 2 * source.pixelStride ]
						) / 6.0f, 1.0f );
				
				// Lower and right neighbours adjacent
				source.pixels[ downRight4 + 1 ] = StrictMath.min( 
						
						(
							source.pixels[ downRight4 + 1 - 2 * source.rowStride ] + source.pixels[ downRight4 + 1 - 2 * source.pixelStride ] + 
							2.0f * source.pixels[ downRight4 + 1 + source.rowStride ] + 2.0f * source.pixels[ downRight4 + 1 + source.pixelStride ]
						) / 6.0f, 1.0f );
				
				// Adjacent neighbours here are below and to the right; the far ones are two rows
				// up and two pixels to the left.
				source.pixels[ downRight2 + 1 ] = StrictMath.min( 
						
						(
							source.pixels[ downRight2 + 1 - 2 * source.rowStride ] + source.pixels[ downRight2 + 1 - 2 * source.pixelStride ] + 
							2.0f * source.pixels[ downRight2 + 1 + source.rowStride ] + 2.0f * source.pixels[ downRight2 + 1 + source.pixelStride ]
						) / 6.0f, 1.0f );
				
				source.pixels[ downRight1 + 1 ] = StrictMath.min( 
						
						(
							source.pixels[ downRight1 + 1 - 2 * source.rowStride ] + source.pixels[ downRight1 + 1 - 2 * source.pixelStride ] + 
							2.0f * source.pixels[ downRight1 + 1 + source.rowStride ] + 2.0f * source.pixels[ downRight1 + 1 + source.pixelStride ]
						) / 6.0f, 1.0f );
				
				source.pixels[ downRight3 + 1 ] = StrictMath.min( 
						
						(
							source.pixels[ downRight3 + 1 - 2 * source.rowStride ] + source.pixels[ downRight3 + 1 - 2 * source.pixelStride ] + 
							2.0f * source.pixels[ downRight3 + 1 + source.rowStride ] + 2.0f * source.pixels[ downRight3 + 1 + source.pixelStride ]
						) / 6.0f, 1.0f );
				
				// Upper and right neighbours adjacent
				source.pixels[ upRight2 + 1 ] = StrictMath.min( 
						
						(
							2.0f * source.pixels[ upRight2 + 1 - source.rowStride ] + source.pixels[ upRight2 + 1 - 2 * source.pixelStride ] + 
							source.pixels[ upRight2 + 1 + 2 * source.rowStride ] + 2.0f * source.pixels[ upRight2 + 1 + source.pixelStride ]
						) / 6.0f, 1.0f );
				
				// Adjacent neighbours here are above and to the right; the far ones are two rows
				// down and two pixels to the left.
				source.pixels[ upRight4 + 1 ] = StrictMath.min( 
						
						(
							2.0f * source.pixels[ upRight4 + 1 - source.rowStride ] + source.pixels[ upRight4 + 1 - 2 * source.pixelStride ] + 
							source.pixels[ upRight4 + 1 + 2 * source.rowStride ] + 2.0f * source.pixels[ upRight4 + 1 + source.pixelStride ]
						) / 6.0f, 1.0f );
				
				source.pixels[ upRight1 + 1 ] = StrictMath.min( 
						
						(
							2.0f * source.pixels[ upRight1 + 1 - source.rowStride ] + source.pixels[ upRight1 + 1 - 2 * source.pixelStride ] + 
							source.pixels[ upRight1 + 1 + 2 * source.rowStride ] + 2.0f * source.pixels[ upRight1 + 1 + source.pixelStride ]
						) / 6.0f, 1.0f );
				
				source.pixels[ upRight3 + 1 ] = StrictMath.min( 
						
						(
							2.0f * source.pixels[ upRight3 + 1 - source.rowStride ] + source.pixels[ upRight3 + 1 - 2 * source.pixelStride ] + 
							source.pixels[ upRight3 + 1 + 2 * source.rowStride ] + 2.0f * source.pixels[ upRight3 + 1 + source.pixelStride ]
						) / 6.0f, 1.0f );
			}
			if( isCancelled() ) return( null );
		}
		
		// A final check, so that a cancel arriving after the last row still leaves progress short
		// of 100.
		if( isCancelled() ) return( null );
		setProgress( 100 );
		return( null );		
	}
	
	/**
	 * Runs after the background work finishes; get() returns the null result or rethrows what
	 * happened during the run.
	 */
	public void done()
	{
		// Interruption and cancellation are ignored on purpose, so a cancelled worker ends
		// silently.
		try{ get(); }
		catch( InterruptedException i ) { }
		catch( ExecutionException e )
		{
			// ExecutionException wraps any exception thrown inside demosaic(); it is handed to
			// ErrorReporter with a fixed label naming this worker.
			ErrorReporter.report( e, new String( "FloatBilinearXtransDemosaicWorker" ) );			
		}
		catch( CancellationException c ) { }
	}
	/**
	 * SwingWorker entry point on the background thread; all the work is delegated to demosaic().
	 */
	protected Object doInBackground()
	{
		return ( demosaic() );
	}
}
