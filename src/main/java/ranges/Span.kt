/*
 * Holds a pair of integer bounds named start and end.
 */
package ranges

class Span(val start: Int, val end: Int)
