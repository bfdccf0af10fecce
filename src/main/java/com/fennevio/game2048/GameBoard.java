/*
 * Keeps a grid of Tile references indexed [row][column], with undo done in three steps. snapshot
 * copies the live grid into the private savedCells grid, stashSnapshot promotes that copy into
 * undoCells, and restoreSnapshot writes undoCells back into the live grid. Each copy builds new
 * Tiles from position and value alone, so the grids never share Tile objects. Other helpers list
 * the empty positions and pick one of them at random.
 */
package com.fennevio.game2048;

import java.util.ArrayList;

public class GameBoard {

    public Tile[][] cells;
    public Tile[][] undoCells;

    /**
     * rows must be at least one, because every column count is read from cells[0].
     */
    public GameBoard(int rows, int cols) {
        this.cells = new Tile[rows][cols];
        this.undoCells = new Tile[rows][cols];
        this.savedCells = new Tile[rows][cols];
        clearCells();
        clearUndo();
    }

    /**
     * x is the row and y the column; out-of-range coordinates give null instead of throwing.
     */
    public Tile getCell(int x, int y) {
        if (isInside(x, y)) {
            return cells[x][y];
        } else {
            return null;
        }
    }

    /**
     * A null position yields null, like a position outside the grid, so isOccupied(null) is false
     * and isAvailable(null) is true.
     */
    public Tile getCellAt(Position cell) {
        if (cell != null) {
            if (isInside(cell))
                return cells[cell.getRow()][cell.getColumn()];
            else
                return null;
        }
        return null;
    }

    public void clearCells() {
        for (int xx = 0; xx < cells.length; xx++) {
            for (int yy = 0; yy < cells[0].length; yy++) {
                this.cells[xx][yy] = null;
            }
        }
    }

    /**
     * Stores the tile at its own row and column with no bounds check, replacing whatever was
     * there.
     */
    public void placeCell(Tile numberTile) {
        this.cells[numberTile.getRow()][numberTile.getColumn()] = numberTile;
    }

    public void clearUndo() {
        for (int xx = 0; xx < cells.length; xx++) {
            for (int yy = 0; yy < cells[0].length; yy++) {
                this.undoCells[xx][yy] = null;
            }
        }
    }

    /**
     * Clears the slot named by the tile's coordinates, whichever tile is actually in it.
     */
    public void removeCell(Tile cell) {
        this.cells[cell.getRow()][cell.getColumn()] = null;
    }

    public boolean isAvailable(Position cell) {
        return !isOccupied(cell);
    }

    public ArrayList<Position> getEmptyPositions() {

        ArrayList<Position> emptyCells = new ArrayList<Position>();

        for (int xx = 0; xx < cells.length; xx++) {
            for (int yy = 0; yy < cells[0].length; yy++) {
                if (cells[xx][yy] == null) {
                    emptyCells.add(new Position(xx, yy));
                }
            }
        }
        return emptyCells;
    }

    public boolean isOccupied(Position cell) {
        return getCellAt(cell) != null;
    }

    public boolean hasEmptyCell() {
        // Builds the whole list of empty positions just to test that it is non-empty.
        return getEmptyPositions().size() >= 1;
    }

    public boolean isInside(int x, int y) {
        return x >= 0 && x < cells.length && y >= 0 && y < cells[0].length;
    }

    public boolean isInside(Position cell) {
        return isInside(cell.getRow(), cell.getColumn());
    }

    private Tile[][] savedCells;

    public void snapshot() {
        for (int xx = 0; xx < cells.length; xx++) {
            for (int yy = 0; yy < cells[0].length; yy++) {
                if (cells[xx][yy] == null) {
                    savedCells[xx][yy] = null;
                } else {
                    savedCells[xx][yy] = new Tile(xx, yy, cells[xx][yy].getValue());
                }
            }
        }
    }

    public Position randomEmptyPosition() {
        ArrayList<Position> emptyTiles = getEmptyPositions();

        if (emptyTiles.size() >= 1) {

            // Math.random lies in [0,1), so the index stays inside the list: with 3 empty cells,
            // 0.9 gives 2.7, which becomes index 2.
            int randIndex = (int) Math.floor(Math.random() * emptyTiles.size());

            return emptyTiles.get(randIndex);
        }
        // Null means the board has no empty cell.
        return null;
    }

    public void restoreSnapshot() {
        for (int xx = 0; xx < undoCells.length; xx++) {
            for (int yy = 0; yy < undoCells[0].length; yy++) {
                if (undoCells[xx][yy] == null) {
                    cells[xx][yy] = null;
                } else {
                    cells[xx][yy] = new Tile(xx, yy, undoCells[xx][yy].getValue());
                }
            }
        }
    }

    public void stashSnapshot() {
        for (int xx = 0; xx < savedCells.length; xx++) {
            for (int yy = 0; yy < savedCells[0].length; yy++) {
                if (savedCells[xx][yy] == null) {
                    undoCells[xx][yy] = null;
                } else {
                    undoCells[xx][yy] = new Tile(xx, yy, savedCells[xx][yy].getValue());
                }
            }
        }
    }
}
