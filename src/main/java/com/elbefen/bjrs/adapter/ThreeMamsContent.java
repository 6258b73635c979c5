/*
 * Groups three MamsContent slots into one object with getters and setters. The constructor stores
 * whatever it is given, so any slot may be null.
 */
package com.elbefen.bjrs.adapter;

public class ThreeMamsContent {
	MamsContent con1;
	MamsContent con2;
	MamsContent con3;
	
	public ThreeMamsContent(MamsContent con1,MamsContent con2,MamsContent con3){
		this.con1=con1;
		this.con2=con2;
		this.con3=con3;
	}
	
	public MamsContent getCon1() {
		return con1;
	}

	public void setCon1(MamsContent con1) {
		this.con1 = con1;
	}

	public MamsContent getCon2() {
		return con2;
	}

	public void setCon2(MamsContent con2) {
		this.con2 = con2;
	}

	public MamsContent getCon3() {
		return con3;
	}

	public void setCon3(MamsContent con3) {
		this.con3 = con3;
	}
}
