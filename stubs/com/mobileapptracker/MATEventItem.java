// Stand-in for the attribution service's event item (com.mobileapptracker.MATEventItem).
package com.mobileapptracker;

public class MATEventItem {
	public String item;
	public int quantity;
	public double unitPrice;
	public double revenue;

	public MATEventItem(String item, int quantity, double unitPrice, double revenue) {
		this.item = item;
		this.quantity = quantity;
		this.unitPrice = unitPrice;
		this.revenue = revenue;
	}
}
