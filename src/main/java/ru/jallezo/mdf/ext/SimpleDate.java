/*
 * A java.util.Date subtype created from milliseconds or from a string parsed by
 * MDFObjectUtil.convertToDate.
 */
package ru.jallezo.mdf.ext;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Date;

public class SimpleDate extends java.util.Date {

	private static final long serialVersionUID = -3263885118030693915L;

	public SimpleDate() {

	}

	public SimpleDate(long date) {
		super(date);
	}

	public static SimpleDate create(String dateValue) {
		Date value = MDFObjectUtil.convertToDate(dateValue);
		// Returns null both for an unparsable value and for time 0, so the epoch is treated as no
		// date.
		if (value != null && value.getTime() != 0) {
			return new SimpleDate(value.getTime());
		} else {
			return null;
		}
	}

}
