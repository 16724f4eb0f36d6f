package unnamed;

import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * StarRemovalInterpolater
 * 
 * Fills the pixels of a star mask from their surroundings.
 * 
 * Each pass looks for pixels on the border of the mask and replaces them, band by band, with the median
 * of the nearby pixels outside the mask that lie below a threshold. The threshold is raised step by step
 * while too few such pixels are found. Filled pixels leave the mask, and passes repeat with a growing
 * kernel until no border pixel is left.
 */
public class StarRemovalInterpolater extends SwingWorker<Object[], Object> {
	/**
	 * samples and both masks are indexed as [y - minY + 4][x - minX + 4], so they carry a 4-pixel
	 * margin around the processed area.
	 */
	final StarRemovalWorker reducer;
	private int minX, maxX, minY, maxY;
	private int kernelSize, halfKernel;
	private float radius;
	private boolean running;
	private float[][][] samples;
	private int[][] kernelCoords;
	private byte[][] starMask;
	private byte[][] workingMask;
	private byte[][] originalMask;
	
	private float baseThreshold;
	private float thresholdStep;
	
	/**
	 * Constructs the object
	 * 
	 * @param minX The x0 value that processing should start at
	 * @param maxX The x1 value that processing should stop at
	 * @param minY The y0 value that processing should start at
	 * @param maxY The y1 value that processing should stop at
	 * @param samples A three dimensional float array of dimension [band][y][x] with the sample data
	 * 				  of the area to process.
	 * @param mask A two dimensional byte array containing the current mask of star positions. Each element in
	 * 				   the array should be either a 0 (no star) or 1 (star is present).
	 * @param baseThreshold Pixels outside the mask below this value plus a multiple of thresholdStep
	 *                      are used for interpolation.
	 * @param thresholdStep The amount by which the threshold is raised while too few pixels are found.
	 */
	public StarRemovalInterpolater(StarRemovalWorker worker, int minX, int maxX, int minY, int maxY, float[][][] samples, byte[][] mask, float baseThreshold, float thresholdStep)
	{
		super();
		
		this.reducer = worker;
		
		this.minX = minX;
		this.maxX = maxX;
		this.minY = minY;
		this.maxY = maxY;
		
		// Keeping the bounds 4 pixels inside the image keeps the ±2 border test within the margin.
		if (this.minX < 4)
			this.minX = 4;
		if (this.minY < 4)
			this.minY = 4;
		if (this.maxX > reducer.state.width - 5)
			this.maxX = reducer.state.width - 5;
		if (this.maxY > reducer.state.height - 5)
			this.maxY = reducer.state.height - 5;
		
		this.samples = samples;
		starMask = mask;
		
		this.baseThreshold = baseThreshold;
		this.thresholdStep = thresholdStep;
		
		// Clears go to workingMask while starMask is read. Pixels cleared in one pass therefore do
		// not affect border detection until the next pass. originalMask is returned as it was
		// passed in.
		workingMask = ArrayUtils.copy(starMask);
		originalMask = ArrayUtils.copy(starMask);
	}
	
	protected Object[] interpolateStars()
	{
		int x, y, b, c = 0, co, ro;
		float f, g;
		float threshold = 0;

		running = true;
		
		int loop = 0;
		// Required count of usable neighbours for passes 0, 1, 2 and every later pass.
		int[] iterationPoints = new int[] {3, 4, 5, 6};
		
		while (running)
		{
			float currentKernelHandicap = 1;
			int requiredSafePixels;
			
			// Radius runs 2, 3, 4, 5, … and is capped at 20.
			if (loop == 0)
			{
				radius = 2;
				requiredSafePixels = iterationPoints[0];
			}
			else if (loop == 1)
			{
				radius = 3;
				requiredSafePixels = iterationPoints[1];
			}
			else if (loop == 2)
			{
				radius = 4;
				requiredSafePixels = iterationPoints[2];
			}
			else
			{
				radius += 1;
				requiredSafePixels = iterationPoints[3];
			}
			
			if (radius >= 20)
			{
				radius = 20;
			}
			
			// The kernel is forced odd so it has a center: radius 2 gives 5 (halfKernel 2), radius
			// 3 gives 7, radius 20 gives 41.
			kernelSize = (int)Math.ceil(2 * radius);
			if ((kernelSize & 0x1) == 0)
				kernelSize++;
			halfKernel = (kernelSize-1) / 2;

			// Check for cancellation
			
			if (isCancelled())
			{
				return null;	// No need to clean up. GC will take care of that
			}

			// Reallocated each pass because kernelSize grows.
			kernelCoords = new int[kernelSize][2];

			boolean newIteration = false;

			// Start examining pixels. We look for border pixels i.e. we ignore the interior
			
			for(y = minY; y < maxY; y++)
			{
				for(x = minX; x < maxX; x++)
				{
					// Make sure we are working on a border pixel
					
					if (starMask[y-minY+4][x-minX+4] == 1 &&
						((starMask[y-minY+4][x-minX+4-1] != 1 && starMask[y-minY+4][x-minX+4-2] != 1) ||
						 (starMask[y-minY+4][x-minX+4+1] != 1 && starMask[y-minY+4][x-minX+4+2] != 1) ||
						 (starMask[y-minY+4-1][x-minX+4] != 1 && starMask[y-minY+4-2][x-minX+4] != 1) ||
						 (starMask[y-minY+4+1][x-minX+4] != 1 && starMask[y-minY+4+2][x-minX+4] != 1)))
					{
						//go ahead and process this pixel
						
						// Build coordinates for the kernel
	
						kernelCoords[halfKernel][0] = x;
						// Coordinates are clamped at the image edges and at the edges of the margin,
						// so near an edge the same row or column repeats and is counted more than once.
						for(co = halfKernel-1; co >= 0; co--)
						{
							kernelCoords[co][0] = kernelCoords[co+1][0] - 1;
							if (kernelCoords[co][0] < minX-4)
								kernelCoords[co][0] = minX-4;
						}
						for(co = halfKernel+1; co < kernelSize; co++)
						{
							kernelCoords[co][0] = kernelCoords[co-1][0] + 1;
							if (kernelCoords[co][0] > Math.min(reducer.state.width-1, minX-4+starMask[0].length-1))
								kernelCoords[co][0] = Math.min(reducer.state.width-1, minX-4+starMask[0].length-1);
						}
						
						kernelCoords[halfKernel][1] = y;
						for(ro = halfKernel-1; ro >= 0; ro--)
						{
							kernelCoords[ro][1] = kernelCoords[ro+1][1] - 1;
							if (kernelCoords[ro][1] < minY-4)
								kernelCoords[ro][1] = minY-4;
						}
						for(ro = halfKernel+1; ro < kernelSize; ro++)
						{
							kernelCoords[ro][1] = kernelCoords[ro-1][1] + 1;
							if (kernelCoords[ro][1] > Math.min(reducer.state.height-1, minY-4+starMask.length-1))
								kernelCoords[ro][1] = Math.min(reducer.state.height-1, minY-4+starMask.length-1);
						}
						

						
						// Extract values and eliminate any outliers	
						// Loop for each band
						
						for(b = 0; b < reducer.state.bands; b++)
						{
							// currentKernelHandicap is reset for each pixel and band. The
							// threshold steps from base + step up to base + 8*step. Once the
							// handicap is 8, that count is discarded and every unmasked neighbour
							// is used, whatever its value.
							boolean notEnoughPixels = true;
							currentKernelHandicap = 1;

							while(notEnoughPixels)
							{
								threshold = baseThreshold + (currentKernelHandicap * thresholdStep);
	
								// set count to beginning
								c = 0;
								
								for (co = 0; co < kernelSize; co++)
								{
									for (ro = 0; ro < kernelSize; ro++)
									{
										f = samples[b][kernelCoords[ro][1]-minY+4][kernelCoords[co][0]-minX+4];
										if (starMask[kernelCoords[ro][1]-minY+4][kernelCoords[co][0]-minX+4] != 1 && f < threshold)
											c++;
									}
								}
								
								if (currentKernelHandicap < 8 && c < requiredSafePixels)
								{
									currentKernelHandicap++;
								}
								else if (currentKernelHandicap >= 8)
								{
									// not enough safe pixels were found, run without a threshold
									threshold = Float.MAX_VALUE;

									// set count to beginning
									c = 0;
									
									for (co = 0; co < kernelSize; co++)
									{
										for (ro = 0; ro < kernelSize; ro++)
										{
											f = samples[b][kernelCoords[ro][1]-minY+4][kernelCoords[co][0]-minX+4];
											if (starMask[kernelCoords[ro][1]-minY+4][kernelCoords[co][0]-minX+4] != 1 && f < threshold)
												c++;
										}
									}
									
									notEnoughPixels = false;
								}
								else
								{
									notEnoughPixels = false;
								}
							}
							
							// Now we should have safe pixels collected, so work with them
							
							float safePixels[] = new float[c];
							
							// This second scan repeats the test and order of the count, so it
							// fills safePixels exactly. With no usable neighbour the array is
							// empty and the pixel becomes 0.
							c = 0;

							for (co = 0; co < kernelSize; co++)
							{
								for (ro = 0; ro < kernelSize; ro++)
								{
									f = samples[b][kernelCoords[ro][1]-minY+4][kernelCoords[co][0]-minX+4];
									if (starMask[kernelCoords[ro][1]-minY+4][kernelCoords[co][0]-minX+4] != 1 && f < threshold)
									{
										safePixels[c] = f;
										c++;
									}
								}
							}
							
							// Take the median of the safe pixels
							
							g = median(safePixels);
							
							// Assign the results to the pixels
							
							samples[b][y-minY+4][x-minX+4] = g;
						}
						
						// A masked pixel counts as border only if, along some axis, both of the
						// next two pixels on one side are outside the mask. Any mask value other
						// than 1 counts as outside.
						newIteration = true;
						workingMask[y-minY+4][x-minX+4] = 0;
					}
				}

				if (isCancelled())
				{
					return null;	// No need to clean up. GC will take care of that
				}
			}
			
			// Passes stop only after a pass that finds no border pixel.
			if (newIteration)
			{
				running = true;
			}
			else
			{
				running = false;
			}

			if (isCancelled())
			{
				return null;	// No need to clean up. GC will take care of that
			}

			starMask = null;
			// make a copy of the workingMask to starMask for further iterations
			starMask = ArrayUtils.copy(workingMask);
			
			loop++;			
		}
		
		starMask = null;
		workingMask = null;
		kernelCoords = null;
		
		// Layout: minX, maxX, minY, maxY (after clamping), filled samples, mask as originally
		// passed.
		Object[] results = new Object[6];
		
		results[0] = minX;
		results[1] = maxX;
		results[2] = minY;
		results[3] = maxY;
		results[4] = samples;
		results[5] = originalMask;
		
		samples = null;
		originalMask = null;
		
		return results;
	}
	
	public float median(float[] values)
	{
		// Sorts the caller's array in place. Even lengths average the two middle values; for
		// length 4, index 1 and 2. An empty array gives 0.
		Arrays.sort(values);
		float median = 0;
		int length = values.length;
		if (length > 2)
		{
			if ((length & 0x1) == 0)
			{
				int index = (length-1) / 2;
				median = (values[index] + values[index+1]) / 2f;
			}
			else
			{
				median = values[(length-1) / 2];
			}
		}
		else if (length == 2)
		{
			median = (values[0] + values[1]) / 2f;
		}
		else if (length == 1)
		{
			median = values[0];
		}
			
		return median;
	}
	
	/**
	 * Logs an interrupted, failed or cancelled run and releases the working data.
	 */
	public void done()
	{
		// Failures are only logged, not rethrown. References are dropped afterwards either way.
		try {
			// Obtains doInBackground()'s return value
			get();
		} catch (InterruptedException e)
		{ talbeVik.AppLog.log("STAR REDUCER TOOL: !!! StarRemovalInterpolater was interrupted!"); }
		  catch (ExecutionException e)
		{ talbeVik.AppLog.log("STAR REDUCER TOOL: !!! StarRemovalInterpolater encountered an Execution Exception!!!"); }
		  catch (CancellationException e)
		{ talbeVik.AppLog.log("STAR REDUCER TOOL: !!! StarRemovalInterpolater was cancelled!"); }
		
		starMask = null;
		workingMask = null;
		kernelCoords = null;
		originalMask = null;
		samples = null;
	}
	
	/**
	 * The purpose of this method is to handle the work of this thread.
	 * 
	 * @return The bounds, samples and original mask of the area, or null if cancelled
	 */
	@Override
	protected Object[] doInBackground() {
		return interpolateStars();
	}
}
