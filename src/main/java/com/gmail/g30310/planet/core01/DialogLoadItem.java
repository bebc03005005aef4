package com.gmail.g30310.planet.core01;

/**
 * One restore entry: first is shown and passed as path, second is passed as name.
 */
public class DialogLoadItem {
	String first;
	String second;
}
