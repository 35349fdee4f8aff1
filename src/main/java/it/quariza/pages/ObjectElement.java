package it.quariza.pages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

/**
 * An object of a page as described by the issue.json. Position and size are in page units.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ObjectElement {
	public String type;
	public String id;
	public String src;
	public List<String> placeholders;
	public boolean hideControls;
	public boolean playing;
	public boolean hidden;
	public boolean clickToSkip;
	public int loop;
	public int x;
	public int y;
	public int width;
	public int height;
	public List<Map<String, Object>> actions;
}
