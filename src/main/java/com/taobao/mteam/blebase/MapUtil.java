package com.taobao.mteam.blebase;

import android.util.Log;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Trilateration helpers: each Line gives a beacon position in A and a measured distance.
 */
public class MapUtil {
	private static final String tag = "MapUtil";

	public static void main(String[] args) {
	}
	
	public Point getCase1(Line l1) {
		if(l1==null) {
			return null;
		}
		Point p = l1.A;
		p.range = l1.getLineDistance();
		return null;
	}
	
	/**
	 * Two-circle case. ff splits the distance between the centres in the ratio r1:(r1+r2), the
	 * point lies ff from the first centre towards the second, and range is sqrt(r1^2 - ff^2).
	 * With centres 8 apart and r1 = r2 = 5, ff is 4 and range is 3. If the circles do not meet,
	 * range is NaN.
	 */
	public Point getCase2(Line l1,Line l2) {
		/**
		 * 公式：
		 * 1. dis*r1/(r1+r2)
		 * 2. sqr(r1*r1-dis1*dis1)
		 * 
		 */
		Point p = new Point();
		Line lineCheck = new Line();
		lineCheck.A = l1.A;lineCheck.B = l2.A;
		double dis = lineCheck.getLineDistance();
		double ff = dis*l1.getLineDistance()/(l1.getLineDistance()+l2.getLineDistance());
		p.X = l1.A.X+(l2.A.X-l1.A.X)*ff/dis;
		p.Y = l1.A.Y+(l2.A.Y-l1.A.Y)*ff/dis;
		p.range = l1.getLineDistance()*l1.getLineDistance()-ff*ff;
		p.range = Math.sqrt(p.range);
		return p;
	}

	/**
	 * 圆心定位, 三线定位,当距离统统大于两顶点的距离时不存在
	 * 
	 * @param line1
	 * @param line2
	 * @param line3
	 */
	public Point getCase3(Line line1, Line line2, Line line3) {
		Log.d(tag, "开始计算定位");
		Log.d(tag, line1.toString());
		Log.d(tag, line2.toString());
		Log.d(tag, line3.toString());
		// Only Line.A is used as a centre; each radius is that line's distance.
		double x1 = line1.A.X, y1 = line1.A.Y;
		double x2 = line2.A.X, y2 = line2.A.Y;
		double x3 = line3.A.X, y3 = line3.A.Y;

		double r1 = line1.d();
		double r2 = line2.d();
		double r3 = line3.d();
		Log.d(tag, "三个顶点:" + line1.A + "," + line2.A + "," + line3.A);
		Log.d(tag, "三距离长:" + r1 + "," + r2 + "," + r3);

		// Each row subtracts two circle equations (x-xi)^2+(y-yi)^2=(ri+r)^2. The result is linear
		// in x, y and a common correction r, written as a*x + b*y + c*r = d. Row 3 is row 1 plus
		// row 2, so rows 1 and 2 give x and y for a set r, and circle 1 then gives r.
		double d11 = ((r1 * r1) - (r2 * r2) + (x2 * x2) - (x1 * x1) + (y2 * y2) - (y1 * y1));
		double d21 = (r2 * r2) - (r3 * r3) + (x3 * x3) - (x2 * x2) + (y3 * y3) - (y2 * y2);
		double d31 = (r1 * r1) - (r3 * r3) + (x3 * x3) - (x1 * x1) + (y3 * y3) - (y1 * y1);

		double a1 = 2 * (x2 - x1);
		double b1 = 2 * (y2 - y1);
		double c1 = 2 * (r2 - r1);

		double a2 = 2 * (x3 - x2);
		double b2 = 2 * (y3 - y2);
		double c2 = 2 * (r3 - r2);

		double a3 = 2 * (x3 - x1);
		double b3 = 2 * (y3 - y1);
		double c3 = 2 * (r3 - r1);

		double matrixTest[][] = { { a1, b1, c1, d11 }, { a2, b2, c2, d21 },
				{ 0, 0, 1, 0 } };
		double atOne[][] = { { a1, b1, c1, d11 }, { a2, b2, c2, d21 }, { 0, 0, 1, 1 } };
		Gauss g = new Gauss();
		g.getGaussJordan(matrixTest, 3);
		g.getGaussJordan(atOne, 3);
		Log.d(tag, "经过高斯-约当消去法计算后的方程组1：");
		// These logs print the coefficients from before reduction, not the reduced matrix.
		Log.d(tag, df.format(a1) + "x+" + df.format(b1) + "y+"
				+ df.format(c1) + "r=" + df.format(d11));
		Log.d(tag, df.format(a2) + "x+" + df.format(b2) + "y+"
				+ df.format(c2) + "r=" + df.format(d21));
		Log.d(tag, df.format(a3) + "x+" + df.format(b3) + "y+"
				+ df.format(c3) + "r=" + df.format(d31));

		// x and y at r = 0 and their change per unit of r; circle 1 then gives a*r^2 + b*r + c = 0,
		// whose root of smaller magnitude is taken. range is the magnitude of r.
		double ux = atOne[0][3] - matrixTest[0][3], uy = atOne[1][3] - matrixTest[1][3];
		double ex = matrixTest[0][3] - x1, ey = matrixTest[1][3] - y1;
		double qa = ux * ux + uy * uy - 1, qb = 2 * (ex * ux + ey * uy - r1), qc = ex * ex + ey * ey - r1 * r1;
		double root = Math.sqrt(qb * qb - 4 * qa * qc);
		double r = 2 * qc / (qb >= 0 ? -qb - root : -qb + root);
		Point p = new Point();
		p.X = matrixTest[0][3] + ux * r;
		p.Y = matrixTest[1][3] + uy * r;
		p.range = Math.abs(r);

		Log.d(tag, "圆心定位1:" + p);
		return p;
	}

	/**
	 * 圆心定位,N线定位,当距离统统大于两顶点的距离时不存在
	 * 
	 * @param lines
	 */
	public Point getCaseN(Line[] lines) {
		// At least 3 lines are needed; fewer return null.
		if (lines == null || lines.length < 3) {
			Log.e(tag, "没有超过三线" + (lines == null ? 0 : lines.length));
			return null;
		}
		Point p = null;
		int size = lines.length;
		// Every 3-of-n combination is solved: 4 lines give 4 triples, and 5 lines give 10.
		List<int[]> list = getAllGroup(size, 3);
		// 获取到每个点并形成一个新的数组
		Iterator<int[]> iter = list.iterator();
		List<Point> listPoint = new ArrayList<Point>();
		while (iter.hasNext()) {
			int[] index = iter.next();
			Line[] line = new Line[3];
			for (int i = 0; i < 3; i++) {
				line[i] = lines[index[i]];
			}
			p = getCase3(line[0], line[1], line[2]);
			// Keeps only candidates with both coordinates strictly positive. The !(v > 0) form
			// also rejects NaN.
			if (p == null || !(p.X > 0) || !(p.Y > 0)) {
				Log.d(tag, "错误点" + p);
				continue;
			}
			listPoint.add(p);
		}
		Log.d(tag, "可能的点：" + listPoint);
		// Returns the candidate with the smallest range, or null if none is below 100.
		p = getNPointCenter2(listPoint);
		return p;
	}

	/**
	 * 取range最小的点
	 * 
	 * @param listPoint
	 * @return
	 */
	public Point getNPointCenter2(List<Point> listPoint) {
		Iterator<Point> iter = listPoint.iterator();
		Point ret = null;
		// Because the starting bound is 100, a range of 100 or more is never chosen; on ties the
		// earlier point stays.
		double miniRange = 100;
		while (iter.hasNext()) {
			Point p = iter.next();
			if (miniRange > p.range) {
				ret = p;
				miniRange = ret.range;
			}
		}

		return ret;
	}

	static DecimalFormat df = new DecimalFormat("#0.00");

	private List<int[]> list;

	private static Point get2PointCenter(Point... points) {
		double x = (points[0].X + points[1].X) / 2;
		double y = (points[0].Y + points[1].Y) / 2;
		return new Point(x, y);
	}

	/**
	 * Centroid of the polygon whose vertices are the points in list order (shoelace formula). The
	 * square (0,0),(2,0),(2,2),(0,2) gives (1,1). A zero area yields NaN or infinite coordinates.
	 */
	private static Point getNPointCenter(List<Point> listPoint) {
		if (listPoint.size() == 0) {
			return null;
		}
		if (listPoint.size() == 1) {
			return listPoint.get(0);
		}
		if (listPoint.size() == 2) {
			return get2PointCenter(listPoint.get(0), listPoint.get(1));
		}
		double x = 0;
		double y = 0;
		double area = 0;
		int i = 0;
		for (i = 0; i < listPoint.size() - 1; i++) {
			Point p1 = listPoint.get(i);
			Point p2 = listPoint.get(i + 1);
			area += (p1.X * p2.Y - p2.X * p1.Y) / 2;
			x += (p1.X * p2.Y - p2.X * p1.Y) * (p1.X + p2.X);
			y += (p1.X * p2.Y - p2.X * p1.Y) * (p1.Y + p2.Y);
		}
		Point p1 = listPoint.get(listPoint.size() - 1);
		Point p2 = listPoint.get(0);
		area += (p1.X * p2.Y - p2.X * p1.Y) / 2;
		x += (p1.X * p2.Y - p2.X * p1.Y) * (p1.X + p2.X);
		y += (p1.X * p2.Y - p2.X * p1.Y) * (p1.Y + p2.Y);
		return new Point(x / (6 * area), y / (6 * area));

	}

	/**
	 * Returns index groups in lexicographic order; size 4 gives [0,1,2],[0,1,3],[0,2,3],[1,2,3].
	 * Results go into the field list, so one MapUtil must not run this concurrently.
	 */
	private List<int[]> getAllGroup(int size, int select) {
		int[] num = new int[size];
		for (int i = 0; i < size; i++) {
			num[i] = i;
		}
		list = new ArrayList<int[]>();
		// 回溯求所有组合
		count(0, "", num, select);
		return list;
	}

	/**
	 * Each call either takes num[i] into str and needs n-1 more, or skips it; a full group is
	 * emitted when n reaches 0.
	 */
	private void count(final int i, String str, int[] num, int n) {
		if (list == null) {
			return;
		}
		if (n == 0) {
			str.substring(0, str.length() - 1);
			// split drops the trailing empty element, so "0,1,2," yields [0,1,2].
			String reg[] = str.split(",");
			int data[] = new int[reg.length];
			for (int k = 0; k < data.length; k++) {
				data[k] = Integer.parseInt(reg[k]);
			}
			System.out.println(str);
			list.add(data);
			return;
		}
		if (i == num.length) {
			return;
		}
		count(i + 1, str + num[i] + ",", num, n - 1);// 选择第一数
		count(i + 1, str, num, n);// 不选第一个数
	}
}
