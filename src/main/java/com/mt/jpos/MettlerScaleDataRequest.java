/*
 * Carries the unit price, tare and item text that go with a weight read request. Plain setters
 * store each value as given, with no range or null checks.
 */
package com.mt.jpos;

public class MettlerScaleDataRequest
{
	long unitPrice;
	int tare;
	String itemText;

	public long getUnitPrice()
	{
		return unitPrice;
	}

	public int getTare()
	{
		return tare;
	}

	public String getItemText()
	{
		return itemText;
	}

	public void setUnitPrice(long pUnitPrice)
	{
		unitPrice = pUnitPrice;
	}

	public void setTare(int pTare)
	{
		tare = pTare;
	}

	public void setItemText(String pItemText)
	{
		itemText = pItemText;
	}

}
