/*
 * Data holder for a station on a line: an int id, the line's id and name, and the station's code
 * and name. All values are stored as given with no validation, and unset strings read as null.
 */
package com.soltadex.volunteer.android.bean;

public class StationItem {

	private int id;
	private String lineId;
	private String lineName;
	private String stationCode;
	private String stationName;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLineId() {
		return lineId;
	}

	public void setLineId(String lineId) {
		this.lineId = lineId;
	}

	public String getLineName() {
		return lineName;
	}

	public void setLineName(String lineName) {
		this.lineName = lineName;
	}

	public String getStationCode() {
		return stationCode;
	}

	public void setStationCode(String stationCode) {
		this.stationCode = stationCode;
	}

	public String getStationName() {
		return stationName;
	}

	public void setStationName(String stationName) {
		this.stationName = stationName;
	}

}
