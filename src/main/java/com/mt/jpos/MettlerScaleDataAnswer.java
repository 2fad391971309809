/*
 * Carries one weighing result: unit, weight, unit price and sales price. The fields are
 * package-private and are filled by package code, while callers only read them.
 */
package com.mt.jpos;

public class MettlerScaleDataAnswer
{
	int  measureUnit;
	long weightValue;
	long unitPrice;
	long salesPrice;


	public int getMeasureUnit()
	{
		return measureUnit;
	}


	public long getWeightValue()
	{
		return weightValue;
	}


	public long getUnitPrice()
	{
		return unitPrice;
	}


	public long getSalesPrice()
	{
		return salesPrice;
	}





}
