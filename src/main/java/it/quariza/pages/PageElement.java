package it.quariza.pages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of issue.json: its size, the low and HD image files and its objects.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PageElement {
	public int width;
	public int height;
	public String low;
	public String hd;
	public List<ObjectElement> objects = new ArrayList<ObjectElement>();
}
