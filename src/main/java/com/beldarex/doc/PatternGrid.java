/*
 * Turns a rendered fill pattern into a pixel grid and builds point lattices and line paths for
 * drawing grid fills. The two image methods render the pattern at the requested size and reduce
 * each pixel's luminance to a level from 0 to 7 or to a dark flag, returning null when the pattern
 * name is empty or nothing is rendered. gridPoints or gridPointsStep produce a row-major point
 * lattice that gridPath joins into lines in one of four directions.
 */
package com.beldarex.doc;

import com.hg.doc.ImageLoader;

import java.awt.Point;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;

public class PatternGrid
{

	public static int[][] imageToIntGrid(String patternImage, String fillColor, int width, int height)
	{
		int[][] grid = null;
		if(patternImage.length() > 0)
		{
			BufferedImage image = ImageLoader.renderPattern(patternImage, fillColor, width, height);
			if(image != null)
			{
				// The image grids are indexed [x][y], whereas the point lattices below are indexed
				// [row][column].
				grid = new int[image.getWidth()][image.getHeight()];
				for(int x = 0; x < image.getWidth(); x++)
				{
					for(int y = 0; y < image.getHeight(); y++)
					{
						// The weights 77, 151 and 28 sum to 256, so the shift by 8 gives a 0 to
						// 255 luma; white gives 255, which divided by 32 is level 7, and black
						// gives level 0.
						int argb = image.getRGB(x, y);
						// grey level 0-7 from the pixel's luminance
						grid[x][y] = (int)(((((argb >> 16) & 0xFF) * 77 + ((argb >> 8) & 0xFF) * 151 + (argb & 0xFF) * 28) >> 8) / 32 );
					}
				}
			}
		}
		return grid;
	}

	public static boolean[][] imageToBoolGrid(String patternImage, String fillColor, int width, int height)
	{
		boolean[][] grid = null;
		if(patternImage.length() > 0)
		{
			BufferedImage image = ImageLoader.renderPattern(patternImage, fillColor, width, height);
			if(image != null)
			{
				grid = new boolean[image.getWidth()][image.getHeight()];
				for(int x = 0; x < image.getWidth(); x++)
				{
					for(int y = 0; y < image.getHeight(); y++)
					{
						// A luma of 128 or more counts as light, so mid grey (128,128,128) gives
						// false.
						int argb = image.getRGB(x, y);
						// dark pixels are set
						grid[x][y] = !(((((argb >> 16) & 0xFF) * 77 + ((argb >> 8) & 0xFF) * 151 + (argb & 0xFF) * 28) >> 8) >= 128 );
					}
				}
			}
		}
		return grid;
	}

	//
	// Grids
	//
	public static Point[][] gridPoints(int width, int height)
	{
		// Rows come from the height and columns from the width, rounded up, at 8-unit spacing:
		// width 20 and height 10 give 2 rows of 3 points, (0,0),(8,0),(16,0) and
		// (0,8),(8,8),(16,8).
		Point[][] points = new Point[(int)Math.ceil(height / 8.0)][(int)Math.ceil(width / 8.0)];
		for(int y = 0; y < points.length; y++)
		{
			for(int x = 0; x < points[y].length; x++)
			{
				points[y][x] = new Point(x * 8, y * 8);
			}
		}
		return points;
	}
	
	/**
	 * Index 1 joins each row, 2 each column, 3 the down-right diagonals and 4 the down-left
	 * diagonals; any other index gives an empty path.
	 */
	public static GeneralPath gridPath(Point[][] points, int gridIndex)
	{
		GeneralPath gridPath = new GeneralPath();
		if(points.length > 0)
		{
			if(gridIndex == 1)
			{
				for(int y = 0; y < points.length; y++)
				{
					gridPath.moveTo(points[y][0].x, points[y][0].y);
					for(int x = 1; x < points[y].length; x++)
					{
						gridPath.lineTo(points[y][x].x, points[y][x].y);
					}
				}
			}else if(gridIndex == 2){
				for(int x = 0; x < points[0].length; x++)
				{
					gridPath.moveTo(points[0][x].x, points[0][x].y);
					for(int y = 1; y < points.length; y++)
					{
						gridPath.lineTo(points[y][x].x, points[y][x].y);
					}
				}

			}else if(gridIndex == 3){
				// Down-right diagonals start on the left column from the bottom row up, then on
				// the top row from column 1, each stopping at the last row or column.
				for(int y = points.length - 1; y >= 0 ; y--)
				{
					gridPath.moveTo(points[y][0].x, points[y][0].y);
					for(int x=0; x < points[0].length && x < (points.length - y); x++)
					{
						gridPath.lineTo(points[y+x][x].x, points[y+x][x].y);
					}
				}
				for(int x = 1; x < points[0].length; x++)
				{
					gridPath.moveTo(points[0][x].x, points[0][x].y);
					for(int y=0; y < points.length && y < (points[0].length - x); y++)
					{
						gridPath.lineTo(points[y][x+y].x, points[y][x+y].y);
					}
				}

			}else if(gridIndex == 4){
				for(int x = 0; x < points[0].length; x++)
				{
					gridPath.moveTo(points[0][x].x, points[0][x].y);
					for(int y=0; y < points.length && (x - y) >= 0 ; y++)
					{
						gridPath.lineTo(points[y][x-y].x, points[y][x-y].y);
					}
				}

				// Down-left diagonals not starting on the top row start one row below each row y
				// at the last column.
				for(int y = 0; y < points.length; y++)
				{
					for(int x2 = 1; (y+x2) < points.length && x2 <= points[y].length; x2++)
					{
						if(x2 == 1)
						{
							gridPath.moveTo(points[y+x2][points[y].length - x2].x, points[y+x2][points[y].length - x2].y);
						}else{
							gridPath.lineTo(points[y+x2][points[y].length - x2].x, points[y+x2][points[y].length - x2].y);
						}
					}
				}
			}
		}
		return gridPath;
	}

	public static Point[][] gridPointsStep(int width, int height, int step)
	{
		// Steps below 2 are raised to 2.
		if(step < 2)
			step = 2;
		Point[][] points = new Point[(int)Math.ceil(height / ((double)step))][(int)Math.ceil(width / ((double)step))];
		for(int y = 0; y < points.length; y++)
		{
			for(int x = 0; x < points[y].length; x++)
			{
				points[y][x] = new Point(x * step, y * step);
			}
		}
		return points;
	}


}
