/*
 * Converts weights between grams, ounces and pounds by multiplying by fixed float factors. For
 * example, 1000 grams give about 35.27 ounces, and 2 pounds give 32 ounces.
 */
package com.mt.jpos.utils;

public class WeightConvert
{
	public static float fromGramsToOunces(float g)
	{
		float GRAM_TO_OZ = (float)0.035273961;
		return g * GRAM_TO_OZ;
	}


	public static float fromGramsToPounds(float g)
	{
		float GRAM_TO_POUND = (float)0.0022046226;
		return g * GRAM_TO_POUND;
	}


	public static float fromOuncesToPounds(float o)
	{
		float OZ_TO_POUND = (float)1/16;
		return o * OZ_TO_POUND;
	}


	public static float fromOuncesToGrams(float o)
	{
		float OZ_TO_GRAM = (float)28.349523125;
		return o * OZ_TO_GRAM;
	}


	public static float fromPoundsToOunces(float p)
	{
		float POUND_TO_OZ = 16;
		return p * POUND_TO_OZ;
	}


	public static float fromPoundsToGrams(float p)
	{
		float POUND_TO_GRAM = (float)453.59237;
		return p * POUND_TO_GRAM;
	}
}
