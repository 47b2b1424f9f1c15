/*
 * Plain holder for one word's statistics: StatsDatabase fills it from either a stats row or a
 * dictionary entry, and callers read it back through the getters. A word that came from the
 * dictionary fallback has statId -1 and hitCount 0 rather than values from a stored row.
 */
package com.garmedor.tool.chinesetextreader.dictionary;

public class WordStat {

	protected String simplified;
	protected String traditional;
	/**
	 * The dictionary's translation; for words returned by pickRandomWord, one "[pinyin]
	 * translation" line per dictionary entry.
	 */
	protected String translation;
	protected int rating;
	protected int hitCount;
	protected int frequency;
	/**
	 * Set by StatsDatabase as text in yyyy-MM-dd HH:mm:ss form; queryWords fills firstHit, but
	 * findWord leaves it null.
	 */
	protected String firstHit;
	protected String lastHit;
	/**
	 * Row id in the stats table, or -1 for a word not yet stored.
	 */
	protected long statId;
	/**
	 * Not filled by StatsDatabase; it stays null unless a caller sets it.
	 */
	protected String pinyin;

	public void setHitCount(final int hitCount) {
		this.hitCount = hitCount;
	}

	public void setStatId(final long statId) {
		this.statId = statId;
	}

	public void setFirstHit(final String firstHit) {
		this.firstHit = firstHit;
	}

	public void setFrequency(final int frequency) {
		this.frequency = frequency;
	}

	public void setLastHit(final String lastHit) {
		this.lastHit = lastHit;
	}

	public void setRating(final int rating) {
		this.rating = rating;
	}

	public void setSimplified(String simplified) {
		this.simplified = simplified;
	}

	public void setTraditional(String traditional) {
		this.traditional = traditional;
	}

	public long getStatId() {
		return statId;
	}


	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public void setTranslation(String translation) {
		this.translation = translation;
	}
	
	public String getFirstHit() {
		return firstHit;
	}

	public String getLastHit() {
		return lastHit;
	}

	public String getSimplified() {
		return simplified;
	}

	public String getTraditional() {
		return traditional;
	}

	public String getPinyin() {
		return pinyin;
	}

	public String getTranslation() {
		return translation;
	}

	public int getRating() {
		return rating;
	}
	
	public int getFrequency() {
		return frequency;
	}

	public int getHitCount() {
		return hitCount;
	}
}
