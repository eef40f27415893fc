/*
 * Smooths a stream of locations with a single shared instance. It keeps the 10 most recent stored
 * points and, once more than 3 are held, clusters them with k-means (k=3, at most 5 rounds). It
 * then returns the newest point of the largest cluster, so a lone jump away from the crowd is
 * replaced by an earlier point. While mUseAdjust is false every call simply returns its input.
 */
package com.taobao.mteam.localoc;

import java.util.ArrayList;
import java.util.List;

public class LocateAdjuster {
	/**
	 * false turns adjust into a pass-through that stores nothing.
	 */
	private boolean mUseAdjust = false;
	private static LocateAdjuster sLocateAdjuster = new LocateAdjuster();
	private List<Point> mPointList = new ArrayList<Point>();
	private static final int MAX_COUNT = 10;
	private static final int K = 3;
	private static final int MAX_ITER = 5;

	public static LocateAdjuster getInstance() {
		return sLocateAdjuster;
	}
	
	private LocateAdjuster() {
	}
	
	public Point adjust(Point point) {
		if (!mUseAdjust)
			return point;
		// Null points, or points with x or y exactly 0, are not stored, but the method still goes
		// on and may return such a point as is.
		if (point != null && point.x != 0 && point.y != 0)
			mPointList.add(point);
		// At most one point is added per call, so one removal keeps the window at 10 or fewer.
		if (mPointList.size() > MAX_COUNT)
			mPointList.remove(0);
		
		// At least 4 stored points are needed; with 3 or fewer the input is returned unchanged.
		if (K >= mPointList.size())
			return point;

		// K-means initialize
		List<Point>[] clusters = new List[K];
		Point[] clustersCenter = new Point[K];
		for (int i = 0 ; i < K; ++i) {
			clusters[i] = new ArrayList<Point>();
			// The initial centres are the three oldest points in the window.
			clustersCenter[i] = mPointList.get(i);
		}
		// K-means iterate at most MAX_ITER times
		for (int i = 0; i < MAX_ITER; ++i) {
			//clusters clear
			for (List<Point> cluster : clusters)
				cluster.clear();
			// compute minimum cluster number for each point  
			for (Point point2 : mPointList) {
				int clusterId = 0;
				double minDistance = Double.MAX_VALUE;
				
				for (int clusterCount = 0; clusterCount < K ; ++clusterCount) {
					// Squared Euclidean distance is enough for comparison. The strict < below
					// sends ties to the lower cluster index.
					double distance = (clustersCenter[clusterCount].x - point2.x)
								* (clustersCenter[clusterCount].x - point2.x)
								+ (clustersCenter[clusterCount].y - point2.y)
								* (clustersCenter[clusterCount].y - point2.y);
					if (distance < minDistance) {
						minDistance = distance;
						clusterId = clusterCount;
					}
				}
				clusters[clusterId].add(point2);
			}
			// get clusters center
			boolean isContinue = false;
			for (int clusterCount = 0; clusterCount < K ; ++clusterCount) {
				Point testPoint = new Point(0, 0, 0, 0);
				for (Point point2 : clusters[clusterCount]) {
					testPoint.x += point2.x;
					testPoint.y += point2.y;
				}
				testPoint.x /= clusters[clusterCount].size();
				testPoint.y /= clusters[clusterCount].size();
				// Exact comparison: iteration stops early only when no centre moved at all in a
				// round.
				if (testPoint.x != clustersCenter[clusterCount].x || testPoint.y != clustersCenter[clusterCount].y) {
					isContinue = true;
				}
				clustersCenter[clusterCount] = testPoint;
			}
			if (!isContinue)
				break;
		}
		
		//find biggest number cluster
		int biggestClusterId = 0, biggestClusterCount = -1;
		for (int clusterCount = 0; clusterCount < K ; ++clusterCount) {
			// Strict < makes equal-sized clusters resolve to the lowest index.
			if (biggestClusterCount < clusters[clusterCount].size()) {
				biggestClusterCount = clusters[clusterCount].size();
				biggestClusterId = clusterCount;
			}
		}
		// Members were added in window order, so this is the most recent point in the biggest
		// cluster, not its centre. For example, with 7 nearby points and 3 outliers, an outlier
		// just received yields the newest of the 7 instead.
		return clusters[biggestClusterId].get(clusters[biggestClusterId].size() - 1);
	}
}
