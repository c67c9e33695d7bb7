/*
 * Named screen density buckets with their scale factors, plus a lookup that maps a measured
 * density onto a bucket.
 */
package com.taltavio.free.utils;

public enum DensityType {
	LDPI (1, "ldpi", 0.75),
	MDPI (2, "mdpi", 1.0),
	HDPI (3, "hdpi", 1.5),
	XHDPI (4, "xhdpi", 2.0)
	;
	
	private int id;
	private String name;
	private double densityValue;
	
	DensityType(int id, String name, double densityValue) {
		this.id = id;
		this.name = name;
		this.densityValue = densityValue;		
	}

	public double getDensityValue() {
		return densityValue;
	}

	public void setDensityValue(double densityValue) {
		this.densityValue = densityValue;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	/**
	 * Walks the buckets in declared ascending order and returns the last one not above the value:
	 * 1.3 passes LDPI and MDPI, stops at HDPI's 1.5 and returns MDPI; below 0.75 gives LDPI, above
	 * 2.0 gives XHDPI.
	 */
	public static DensityType getDensityTypeByDensityValue(float densityValue) {
		DensityType[] densityTypes = DensityType.values();
		DensityType closestDensityType = densityTypes[0];
		for (int i = 0; i < densityTypes.length; i++) {
			if (densityValue < densityTypes[i].getDensityValue()) {
				return closestDensityType;
			}
			
			closestDensityType = densityTypes[i];
		}
		return closestDensityType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
