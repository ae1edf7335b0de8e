/*
 * Fluent GridBagConstraints: each setter writes one or two of the inherited public fields and
 * returns the same object, so one instance is built by a chain of calls.
 */
package com.tiinc;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * GridBagConstraints with setters that return this GBC, so one constraint can be built in a
 * single expression: new GBC().setInsets(0, 5, 5, 5).setAnchor(WEST).setLocation(1, 0).
 */
public class GBC extends GridBagConstraints {

	private static final long serialVersionUID = 5094721693436517262L;

	public GBC() {
		super();
	}

	/**
	 * Sets only the grid cell; every other field keeps its GridBagConstraints default.
	 */
	public GBC(int x, int y) {
		super();
		gridx = x;
		gridy = y;
	}

	public GBC setLocation(int x, int y) {
		gridx = x;
		gridy = y;
		return this;
	}

	public GBC setSpan(int width, int height) {
		gridwidth = width;
		gridheight = height;
		return this;
	}

	public GBC setWeight(double x, double y) {
		weightx = x;
		weighty = y;
		return this;
	}

	public GBC setInsets(int top, int left, int bottom, int right) {
		// Replaces the inherited Insets object rather than changing its fields in place.
		insets = new Insets(top, left, bottom, right);
		return this;
	}

	public GBC setAnchor(int anchor) {
		this.anchor = anchor;
		return this;
	}

	public GBC setHorizFill() {
		fill = HORIZONTAL;
		return this;
	}

	public GBC setBothFill() {
		fill = BOTH;
		return this;
	}
}
