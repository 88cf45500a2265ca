/*
 * Holds an article's seven public string fields as a plain serializable record, with no behaviour
 * of its own.
 */
package com.lorvenix.plugins;

import java.io.Serializable;

public class ArticleInternal implements Serializable {
	/**
	 * A fixed serial version lets saved instances still deserialize after compatible changes to
	 * the class.
	 */
	private static final long serialVersionUID = -2667702096844955971L;

	public String title;

	public String emailCopy;

	public String action;

	public String brand;

	public String content;

	public String subject;

	public String survey;

}
