/*
 * Plain holder for an array of double values, with no behaviour.
 */
package com.lorvenix.plugins;

class SizeRange
{
	public double[] sizes;
}
