package net.pelrevel.dce.core.dialogue;

public record DialoguePageWindow(int pageIndex, int pageCount, int fromIndex, int toIndex) {
	/**
	 * Example: 25 lines, 10 per page, page 7 requested: 3 pages, page 2, from 20 to 25 (end
	 * exclusive). Zero lines give one empty page, 0 to 0.
	 */
	public static DialoguePageWindow resolve(int totalLines, int linesPerPage, int requestedPage) {
		int lines = Math.max(0, totalLines);
		int pageSize = Math.max(1, linesPerPage);
		int pages = Math.max(1, (lines + pageSize - 1) / pageSize);
		int page = Math.max(0, Math.min(requestedPage, pages - 1));
		int from = Math.min(lines, page * pageSize);
		int to = Math.min(lines, from + pageSize);
		return new DialoguePageWindow(page, pages, from, to);
	}

	public boolean hasPrevious() {
		return pageIndex > 0;
	}

	public boolean hasNext() {
		return pageIndex + 1 < pageCount;
	}
}
