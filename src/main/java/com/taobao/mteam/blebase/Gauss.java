/*
 * Solves a linear system of n equations held as an n-by-(n+1) augmented matrix, using Gauss-Jordan
 * elimination with partial pivoting. It works in place, so afterwards column n holds the solution.
 * printMatrix logs a matrix row by row. main runs both on a three-equation example.
 */
package com.taobao.mteam.blebase;

import android.util.Log;

import java.io.Serializable;

public class Gauss implements Serializable {
	private static String tag = "Gauss";

	/**
	 * Needs at least n rows of n+1 columns; results are written back into vectors.
	 */
	public void getGaussJordan(double vectors[][], int n) {
		double p;
		int q = 0;
		for (int k = 0; k < n; k++) { // 枚举主元下标

			p = 0.0;
			for (int i = k; i < n; i++)
				// 在主元列k中找主元
				if (Math.abs(vectors[i][k]) > p) {
					p = Math.abs(vectors[i][k]);
					q = i;
				}

			for (int i = 0; i < n + 1; i++) {
				// 数组vectors中第k行与第q行交换
				p = vectors[k][i];
				vectors[k][i] = vectors[q][i];
				vectors[q][i] = p;
			}
			for (int i = 0; i < n; i++) {
				if (i != k) {
					// The pivot row is divided again for each other row, but after the first pass
					// its pivot is 1, so later divisions leave it unchanged.
					p = vectors[k][k]; // 暂存主元a(k,k)
					for (int j = 0; j < n + 1; j++)
						vectors[k][j] /= p;// 主元行归一化
					p = vectors[i][k] / vectors[k][k]; // 暂存a(i,k)
					for (int j = 0; j < n + 1; j++)
						vectors[i][j] -= p * vectors[k][j];// 消元
				}
			}
		}
	}

	
	public void printMatrix(double matrixTest[][], int rn, int cn) {
		for (int i = 0; i <= rn - 1; i++) {
			StringBuffer sb = new StringBuffer();
			for (int j = 0; j <= cn - 1; j++) {

				sb.append(matrixTest[i][j] + " ");
			}
			Log.d(tag, sb.toString());
		}
	}

	public static void main(String[] args) {
		Gauss g = new Gauss();
		double matrixTest[][] = { { 1.0, 1.0, -1.0, 1.0 },
				{ 1.0, 2.0, -2.0, 0.0 }, { -2.0, 1.0, 1.0, 1.0 } };
		g.getGaussJordan(matrixTest, 3);
		System.out.print("经过高斯-约当消去法计算后的方程组：");
		g.printMatrix(matrixTest, 3, 4);
	}

}
