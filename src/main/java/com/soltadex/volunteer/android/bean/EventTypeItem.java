/*
 * Plain data holder that pairs a type name and id, a grade name and id, and a second type name and
 * id, plus an int id. The setters store values as given without checks, and unset strings read as
 * null.
 */
package com.soltadex.volunteer.android.bean;

public class EventTypeItem {

	/**
	 * 0 until setId is called.
	 */
	private int id;
	private String typeName;
	private String typeId;
	private String gradeName;
	private String gradeId;
	private String typeName2;
	private String typeId2;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public String getTypeId() {
		return typeId;
	}

	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}

	public String getGradeName() {
		return gradeName;
	}

	public void setGradeName(String gradeName) {
		this.gradeName = gradeName;
	}

	public String getGradeId() {
		return gradeId;
	}

	public void setGradeId(String gradeId) {
		this.gradeId = gradeId;
	}

	public String getTypeName2() {
		return typeName2;
	}

	public void setTypeName2(String typeName2) {
		this.typeName2 = typeName2;
	}

	public String getTypeId2() {
		return typeId2;
	}

	public void setTypeId2(String typeId2) {
		this.typeId2 = typeId2;
	}

}
