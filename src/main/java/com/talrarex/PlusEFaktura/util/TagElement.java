package com.talrarex.PlusEFaktura.util;

/**
 * Mutable settings holder for one tag. Setters store values as given, with no validation, so unset
 * fields keep Java defaults: null strings, zero numbers, false flags.
 */
public class TagElement {
	private String type;//rodzaj
	private String value;//wyrazenie szukane
	private String location;//pozycja
	/**
	 * lines, spaces and words accept any int. Nothing here limits sign or range, so readers of
	 * these fields decide how the direction is applied.
	 */
	private int lines;//ile linii w dol/gore
	private int spaces;//ile spacji w prawo/lewo
	private int words;//ile slow w lewo/prawo
	private String lastvalue;
	private boolean repeat;
	private boolean eliminateDuplication;
	/**
	 * The four row and column bounds are independent. Nothing checks that the start lies before
	 * the end.
	 */
	private int startRow;
	private int startColumn;
	private int endRow;
	private int endColumn;
	private String regex;
	private int matchingNo;
	private String fixedValue;
	/**
	 * These x positions are floats, unlike the int row and column bounds, and no order between
	 * them is enforced.
	 */
	private float xStartPos;
	private float xStopPos;
	private int mergedLines;
	private String tableEnd;
	
	// Pole używane do przechowywania akcji formatowania dla rekordu
	private String recordFormatAction;
	// Pole używane do przechowywania konkretnej akcji dla regexa w tagu
	private String formatAction;
	// Parametry akcji formatowania
	private String format1;
	
	private String format2;
	
	private String format3;
	
	/**
	 * Leaves every field at its default, so callers must set each value they later read.
	 */
	public TagElement(){
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @param location the location to set
	 */
	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * @return the location
	 */
	public String getLocation() {
		return location;
	}

	/**
	 * @param lines the lines to set
	 */
	public void setLines(int lines) {
		this.lines = lines;
	}

	/**
	 * @return the lines
	 */
	public int getLines() {
		return lines;
	}

	/**
	 * @param spaces the spaces to set
	 */
	public void setSpaces(int spaces) {
		this.spaces = spaces;
	}

	/**
	 * @return the spaces
	 */
	public int getSpaces() {
		return spaces;
	}

	/**
	 * @param words the words to set
	 */
	public void setWords(int words) {
		this.words = words;
	}

	/**
	 * @return the words
	 */
	public int getWords() {
		return words;
	}

	/**
	 * @param lastvalue the lastvalue to set
	 */
	public void setLastvalue(String lastvalue) {
		this.lastvalue = lastvalue;
	}

	/**
	 * @return the lastvalue
	 */
	public String getLastvalue() {
		return lastvalue;
	}

	/**
	 * @param repeat the repeat to set
	 */
	public void setRepeat(boolean repeat) {
		this.repeat = repeat;
	}

	/**
	 * @return the repeat
	 */
	public boolean isRepeat() {
		return repeat;
	}

	/**
	 * @param eliminateDuplication the eliminateDuplication to set
	 */
	public void setEliminateDuplication(boolean eliminateDuplication) {
		this.eliminateDuplication = eliminateDuplication;
	}

	/**
	 * @return the eliminateDuplication
	 */
	public boolean isEliminateDuplication() {
		return eliminateDuplication;
	}

	/**
	 * @param regex the regex to set
	 */
	public void setRegex(String regex) {
		this.regex = regex;
	}

	/**
	 * @return the regex
	 */
	public String getRegex() {
		return regex;
	}

	/**
	 * @param matchingNo the matchingNo to set
	 */
	public void setMatchingNo(int matchingNo) {
		this.matchingNo = matchingNo;
	}

	/**
	 * @return the matchingNo
	 */
	public int getMatchingNo() {
		return matchingNo;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return the startRow
	 */
	public int getStartRow() {
		return startRow;
	}

	/**
	 * @param startRow the startRow to set
	 */
	public void setStartRow(int startRow) {
		this.startRow = startRow;
	}

	/**
	 * @return the startColumn
	 */
	public int getStartColumn() {
		return startColumn;
	}

	/**
	 * @param startColumn the startColumn to set
	 */
	public void setStartColumn(int startColumn) {
		this.startColumn = startColumn;
	}

	/**
	 * @return the endRow
	 */
	public int getEndRow() {
		return endRow;
	}

	/**
	 * @param endRow the endRow to set
	 */
	public void setEndRow(int endRow) {
		this.endRow = endRow;
	}

	/**
	 * @return the endColumn
	 */
	public int getEndColumn() {
		return endColumn;
	}

	/**
	 * @param endColumn the endColumn to set
	 */
	public void setEndColumn(int endColumn) {
		this.endColumn = endColumn;
	}

	/**
	 * @return the fixedValue
	 */
	public String getFixedValue() {
		return fixedValue;
	}

	/**
	 * @param fixedValue the fixedValue to set
	 */
	public void setFixedValue(String fixedValue) {
		this.fixedValue = fixedValue;
	}

	/**
	 * @return the xStartPos
	 */
	public float getXStartPos() {
		return xStartPos;
	}

	/**
	 * @param xStartPos the xStartPos to set
	 */
	public void setXStartPos(float xStartPos) {
		this.xStartPos = xStartPos;
	}

	/**
	 * @return the xStopPos
	 */
	public float getXStopPos() {
		return xStopPos;
	}

	/**
	 * @param xStopPos the xStopPos to set
	 */
	public void setXStopPos(float xStopPos) {
		this.xStopPos = xStopPos;
	}

	/**
	 * @return the mergedLines
	 */
	public int getMergedLines() {
		return mergedLines;
	}

	/**
	 * @param mergedLines the mergedLines to set
	 */
	public void setMergedLines(int mergedLines) {
		this.mergedLines = mergedLines;
	}

	/**
	 * @return the tableEnd
	 */
	public String getTableEnd() {
		return tableEnd;
	}

	/**
	 * @param tableEnd the tableEnd to set
	 */
	public void setTableEnd(String tableEnd) {
		this.tableEnd = tableEnd;
	}

	/**
	 * @return the recordFormatAction
	 */
	public String getRecordFormatAction() {
		return recordFormatAction;
	}

	/**
	 * @param recordFormatAction the recordFormatAction to set
	 */
	public void setRecordFormatAction(String recordFormatAction) {
		this.recordFormatAction = recordFormatAction;
	}

	/**
	 * @return the formatAction
	 */
	public String getFormatAction() {
		return formatAction;
	}

	/**
	 * @param formatAction the formatAction to set
	 */
	public void setFormatAction(String formatAction) {
		this.formatAction = formatAction;
	}

	/**
	 * @return the format1
	 */
	public String getFormat1() {
		return format1;
	}

	/**
	 * @param format1 the format1 to set
	 */
	public void setFormat1(String format1) {
		this.format1 = format1;
	}

	/**
	 * @return the format2
	 */
	public String getFormat2() {
		return format2;
	}

	/**
	 * @param format2 the format2 to set
	 */
	public void setFormat2(String format2) {
		this.format2 = format2;
	}

	/**
	 * @return the format3
	 */
	public String getFormat3() {
		return format3;
	}

	/**
	 * @param format3 the format3 to set
	 */
	public void setFormat3(String format3) {
		this.format3 = format3;
	}

	
}
