/*
 * A board tile at a grid position with a fixed value, which may record the tiles it was merged
 * from.
 */
package com.fennevio.game2048;

public class Tile extends Position {
  private int value;

  // The tiles this one was merged from
  private Tile[] mergedFrom = null;

  public Tile(int row, int column, int value) {
    super(row, column);
    this.value = value;
  }

  public Tile(Position pos, int value) {
    super(pos.getRow(), pos.getColumn());
    this.value = value;
  }

  /**
   * Copies the coordinates, so later changes to the given Position do not move this tile.
   */
  public void setPosition(Position position) {
    setRow(position.getRow());
    setColumn(position.getColumn());
  }

  public void setMergedFrom(Tile[] mergedFrom) {
    this.mergedFrom = mergedFrom;
  }

  public Tile[] getMergedFrom() {
    return mergedFrom;
  }

  public int getValue() {
    return value;
  }
}
