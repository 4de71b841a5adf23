package com.welbevel.game.bubbledrop;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Board for a same-colour group game. grid[row][col] holds 0 for empty or a colour from 1 up. A
 * popped group scores its size squared, and emptied columns are closed up and refilled from the
 * columns counted by level.
 */
final class BubbleBoard {
    // --- Board dimensions and geometry ---
    int cols;
    int rows;
    int cellWidth;
    int cellHeight;
    // --- Board state: grid[row][col] = colour index (0 = empty, 1-6 = colours)
    int[][] grid;
    // --- Flood-fill bookkeeping: cells of the current group and cells already queued ---
    boolean[][] marked;
    boolean[][] visited;
    // --- Breadth-first search queue ---
    int[] queueX;
    int[] queueY;
    int queueHead;
    int queueSize;
    int queueCapacity;
    // --- Scratch buffer for single-column tile compaction ---
    int[] columnBuffer;
    // --- Number of tile colours (default 6) ---
    int colorCount;
    /**
     * Sum of groupSize * groupSize over every committed pop.
     */
    public int score;
    // --- Columns left to play, including those not yet on the board ---
    int level;
    // --- Cell being processed by the flood fill, and size of the last group ---
    int currentX;
    int currentY;
    int lastGroupSize;
    // --- Board render offset from screen edge ---
    int topOffset;
    // --- Random source for tile colours ---
    public Random random;
    /**
     * Read only by randomizeGrid; the same seed gives the same starting board.
     */
    long seed;
    /**
     * Counts only draws made through nextRandom; randomizeGrid calls random.nextInt directly and
     * is not counted.
     */
    int randomCalls;

    // Wraps Random.nextInt() and counts the calls
    private int nextRandom() {
        randomCalls++;
        return random.nextInt();
    }

    /**
     * Only right and down neighbours are checked, since adjacency is symmetric and each pair is
     * seen once. An all-empty board returns true.
     */
    final boolean noMovesLeft() {
        // Scan grid for any 2+ adjacent same-color tiles; return true if none exist
        int col = 0;
        while (col < cols) {
            int row = 0;
            while (row < rows) {
                if (grid[row][col] != 0 && (matchesColor(grid[row][col], col + 1, row) || matchesColor(grid[row][col], col, row + 1))) {
                    return false;
                }
                row++;
            }
            col++;
        }
        return true;
    }

    private void setVisited(int x, int y) {
        // Mark a cell as visited in the BFS flood-fill, guarded against boundaries
        if (x >= 0 && x < cols && y >= 0 && y < rows) {
            visited[y][x] = true;
        }
    }

    /**
     * Out-of-range cells count as visited, so the flood fill never queues a cell beyond the edge.
     */
    private boolean isVisited(int x, int y) {
        // Return true if a cell is visited or out-of-bounds in the BFS flood-fill
        return x < 0 || x >= cols || y < 0 || y >= rows || visited[y][x];
    }

    private boolean matchesColor(int color, int x, int y) {
        // Return true if the grid cell at (x,y) matches the given color; false if
        // out-of-bounds
        return x >= 0 && x < cols && y >= 0 && y < rows && grid[y][x] == color;
    }

    private void markCell(int x, int y) {
        // Mark a cell as part of the current group during BFS flood-fill
        marked[y][x] = true;
    }

    /**
     * On underflow currentX and currentY keep their previous values.
     */
    private void dequeue() {
        // Dequeue the next cell from the BFS queue and update current coordinates
        if (queueSize > 0) {
            queueSize--;
            currentX = queueX[queueHead];
            currentY = queueY[queueHead];
            queueHead = (queueHead + 1) % queueCapacity;
            return;
        }
        System.out.println("q_add: Queue Underflow Error");
    }

    private boolean isQueueEmpty() {
        // Return true if the BFS queue has no pending cells to process
        if (queueSize == 0) {
            return true;
        } else {
            return false;
        }
    }

    private void enqueue(int x, int y) {
        // Enqueue a cell for BFS flood-fill processing
        if (queueSize >= queueCapacity) {
            System.out.println("q_add: Queue Overflow Error");
            return;
        }
        // Slots wrap around; e.g. capacity 8, head 6, size 3 gives tail 1.
        int tail = (queueHead + queueSize) % queueCapacity;
        queueX[tail] = x;
        queueY[tail] = y;
        queueSize++;
    }

    // Flood-fill group detection. If commit=false, only marks cells.
    // If commit=true and the group has more than one cell, also clears the group
    // and adds to score.
    final int popGroup(int x, int y, boolean commit) {
        // Get the colour of the cell at (x, y)
        int targetColor = grid[y][x];
        // Precondition: clearMarks has run since the last fill, and x, y are in range; visited and
        // marked are not reset here. An empty cell returns 1 without touching the marks.
        if (targetColor == 0) {
            lastGroupSize = 1;
            return lastGroupSize;
        } else {
            // Enqueue (x, y) and start flood-fill
            enqueue(x, y);
            // The start cell is queued without being marked visited, so a same-coloured neighbour
            // queues and counts it again. A group of n >= 2 cells therefore returns n; a lone cell
            // returns 0 and is never cleared.
            int groupSize = 0;
            while (!isQueueEmpty()) {
                // Dequeue next cell, mark it as part of the current group
                dequeue();
                markCell(currentX, currentY);
                // Check left neighbour (x-1, y)
                int leftX = currentX - 1;
                int leftY = currentY;
                if (!isVisited(leftX, leftY) && matchesColor(targetColor, leftX, leftY)) {
                    // Marking before queueing keeps every cell but the start cell from being
                    // queued twice.
                    setVisited(leftX, leftY);
                    enqueue(leftX, leftY);
                    groupSize++;
                }
                // Check right neighbour (x+1, y)
                int rightX = currentX + 1;
                int rightY = currentY;
                if (!isVisited(rightX, rightY) && matchesColor(targetColor, rightX, rightY)) {
                    setVisited(rightX, rightY);
                    enqueue(rightX, rightY);
                    groupSize++;
                }
                // Check up neighbour (x, y-1)
                int upX = currentX;
                int upY = currentY - 1;
                if (!isVisited(upX, upY) && matchesColor(targetColor, upX, upY)) {
                    setVisited(upX, upY);
                    enqueue(upX, upY);
                    groupSize++;
                }
                // Check down neighbour (x, y+1)
                int downX = currentX;
                int downY = currentY + 1;
                if (!isVisited(downX, downY) && matchesColor(targetColor, downX, downY)) {
                    setVisited(downX, downY);
                    enqueue(downX, downY);
                    groupSize++;
                }
            }
            lastGroupSize = groupSize;
            // Only cells marked in this fill are cleared, which relies on clearMarks having run
            // first. Example: a 4-cell group adds 16 to score.
            if (commit && groupSize > 1) {
                // Clear all marked cells in the group (make them empty)
                int row = 0;
                while (row < rows) {
                    int col = 0;
                    while (col < cols) {
                        if (marked[row][col]) {
                            grid[row][col] = 0;
                        }
                        col++;
                    }
                    row++;
                }
                // Add to score
                score += groupSize * groupSize;
            }
            return groupSize;
        }
    }

    // Allocates arrays and initialises all state to defaults.
    public BubbleBoard(int boardRows, int boardCols, int colors) {
        randomCalls = 0;
        seed = 0;
        // random stays null until randomizeGrid runs; refillBoard draws new columns from it, so
        // randomizeGrid must come first.
        random = null;
        topOffset = 17;
        level = -1;
        columnBuffer = null;
        colorCount = 6;
        lastGroupSize = 0;
        currentX = -1;
        currentY = -1;
        cellHeight = 15;
        cellWidth = 17;
        queueCapacity = 0;
        queueSize = 0;
        queueHead = 0;
        score = 0;
        rows = boardRows;
        level = boardCols;
        // At most 12 columns are on the board; level keeps the full count, and the rest come in
        // through refillBoard. Example: 20 columns gives cols 12, level 20.
        cols = Math.min(level, 12);
        randomCalls = 0;
        grid = new int[rows][cols];
        marked = new boolean[rows][cols];
        visited = new boolean[rows][cols];
        // One slot more than rows; hasBubblesInColumn uses only indices 0..rows-1.
        columnBuffer = new int[rows + 1];
        // popGroup queues each cell at most once, plus the start cell a second time, so
        // rows*cols*2 leaves room after clearMarks.
        queueCapacity = rows * cols * 2;
        queueX = new int[queueCapacity];
        queueY = new int[queueCapacity];
        int row = 0;
        while (row < rows) {
            int col = 0;
            while (col < cols) {
                grid[row][col] = 0;
                col++;
            }
            row++;
        }
        // Replaces the default of 6; a value of 0 would make the colour modulo throw
        // ArithmeticException.
        colorCount = colors;
    }

    // Returns true if column col has any non-empty tile; fills columnBuffer with
    // the column's tiles packed to the bottom (zeros above)
    private boolean hasBubblesInColumn(int col) {
        // Tiles are copied bottom-up into columnBuffer from index rows-1 down, keeping their
        // order. Example: rows 5 with tiles in rows 1 and 3 gives [0,0,0,row1,row3]. writePos
        // moves only when a tile is copied, so an unchanged writePos means an empty column.
        int writePos = rows - 1;
        int readStart = writePos;
        int i = 0;
        while (i < rows) {
            columnBuffer[i] = 0;
            i++;
        }
        int row = rows - 1;
        while (row >= 0) {
            if (grid[row][col] != 0) {
                columnBuffer[writePos] = grid[row][col];
                writePos--;
            }
            row--;
        }
        if (readStart == writePos) {
            return false;
        } else {
            return true;
        }
    }

    // Compacts the board and fills freed columns on the right with new random
    // columns while any are left, decreasing level accordingly.
    final void refillBoard() {
        // 1. Compact each column and shift non-empty columns to the left
        int keptCols = 0;
        int col = 0;
        while (col < cols) {
            // keptCols never exceeds col, so writing column keptCols overwrites only a column
            // already read.
            if (hasBubblesInColumn(col)) {
                int row = 0;
                while (row < rows) {
                    grid[row][keptCols] = columnBuffer[row];
                    row++;
                }
                keptCols++;
            }
            col++;
        }
        // 2. New columns: generate random colours starting at index keptCols
        int newColumns = 0;
        // newColumns is an end index, not a count. It is the kept columns plus those still waiting
        // off the board (level - cols), capped at 12. Example: cols 12, level 20, keptCols 9 gives
        // 17, capped to 12, so columns 9..11 are filled and level drops by 3 to 17.
        if (keptCols + level - cols > 12) {
            newColumns = 12;
        } else {
            newColumns = keptCols + level - cols;
        }
        int firstNewCol = keptCols;
        // level never falls below cols because it drops by at most the columns still waiting; when
        // they are equal, nothing is added.
        if (level > cols) {
            col = firstNewCol;
            while (col < newColumns) {
                int row = 0;
                while (row < rows) {
                    grid[row][col] = 1 + Math.abs(nextRandom()) % colorCount;
                    row++;
                }
                col++;
            }
            level = level - (newColumns - firstNewCol);
        }
        // 3. Empty the remaining columns
        col = firstNewCol + (newColumns - firstNewCol);
        while (col < cols) {
            int row = 0;
            while (row < rows) {
                grid[row][col] = 0;
                row++;
            }
            col++;
        }
    }

    // Renders the board grid with all tiles, cursor selection and group detection,
    // then renders the score display above the board.
    final void paint(Graphics graphicsCtx, int cursorCol, int cursorRow, Font smallFont, Font boldFont, BubbleState tools, boolean plainStyle) {
        int highlighted = 0;
        // Board drawing is offset 3 px right and topOffset down; step 14 removes the offset.
        graphicsCtx.translate(3, topOffset);
        graphicsCtx.setColor(255, 255, 255);
        // Also clears two rows' height below the board.
        graphicsCtx.fillRect(0, 0, cellWidth * cols, cellHeight * (rows + 2));
        int visibleCols = cols;
        int row = 0;
        while (row < rows) {
            int col = 0;
            while (col < visibleCols) {
                highlighted = 0;
                // 1. Determine whether this cell is highlighted by any
                // active selection
                switch (tools.selectedIndex) {
                    case -1:
                        // No selection — no highlight
                        break;
                    case 0:
                        // Single-cell highlight at the cursor
                        if (cursorCol == col && cursorRow == row) {
                            highlighted = 1;
                        }
                        break;
                    case 1: {
                        // Highlight each listed cell
                        int pointIndex = 0;
                        while (pointIndex < tools.pickCount) {
                            if (tools.pickCols[pointIndex] == col && tools.pickRows[pointIndex] == row) {
                                highlighted = 1;
                            }
                            pointIndex++;
                        }
                        break;
                    }
                    case 2:
                        // Cross-pattern highlight around cursor
                        if (col == cursorCol - 1 && row == cursorRow) {
                            highlighted = 1;
                        }
                        if (col == cursorCol && row == cursorRow) {
                            highlighted = 1;
                        }
                        if (col == cursorCol + 1 && row == cursorRow) {
                            highlighted = 1;
                        }
                        if (col == cursorCol && row == cursorRow - 1) {
                            highlighted = 1;
                        }
                        if (col == cursorCol && row == cursorRow + 1) {
                            highlighted = 1;
                        }
                        break;
                    default:
                        break;
                }
                // 2. Render cell background — black if highlighted, white
                // otherwise
                if (highlighted != 0) {
                    // Highlighted → black background
                    graphicsCtx.setColor(0, 0, 0);
                } else {
                    // Normal → white background
                    graphicsCtx.setColor(255, 255, 255);
                }
                graphicsCtx.fillRect(col * cellWidth, row * cellHeight, cellWidth, cellHeight);
                // 3. Select fill colour from the tile value
                // (empty cells keep the background colour)
                int tileColor = grid[row][col];
                switch (tileColor) {
                    default:
                        break;
                    case 1:
                        // Red
                        graphicsCtx.setColor(255, 0, 0);
                        break;
                    case 2:
                        // Green
                        graphicsCtx.setColor(0, 255, 0);
                        break;
                    case 3:
                        // Blue
                        graphicsCtx.setColor(0, 0, 255);
                        break;
                    case 4:
                        // Yellow
                        graphicsCtx.setColor(255, 255, 0);
                        break;
                    case 5:
                        // Cyan
                        graphicsCtx.setColor(0, 255, 255);
                        break;
                    case 6:
                        // Magenta
                        graphicsCtx.setColor(255, 0, 255);
                        break;
                }
                // 4. Draw the tile as a filled circle, 1px inset
                graphicsCtx.fillArc(col * cellWidth + 1, row * cellHeight + 1, cellWidth - 2, cellHeight - 2, 0, 360);
                // 5. Draw outline (skip if plainStyle or empty cell)
                if (!plainStyle && grid[row][col] != 0) {
                    graphicsCtx.setColor(0, 0, 0);
                    graphicsCtx.drawArc(col * cellWidth + 1, row * cellHeight + 1, cellWidth - 2, cellHeight - 2, 0, 360);
                }
                col++;
            }
            row++;
        }
        // 6. Find the group under the cursor and draw the cursor diagonal X
        graphicsCtx.setColor(0, 0, 0);
        // Start values for the extremes: 300 for the minimums and -1 for the maximums; each edge
        // drawn can replace them.
        int nearX = 300;
        int nearY = 300;
        int farRight = -1;
        int xAtMaxY = -1;
        int maxY = -1;
        int yAtMinX = -1;
        int yAtMaxX = -1;
        int xAtMinY = -1;
        // Clearing first makes marked hold only the cursor's group; popGroup runs without commit,
        // so the board is unchanged. cursorRow and cursorCol must be in range.
        clearMarks();
        if (grid[cursorRow][cursorCol] != 0) {
            popGroup(cursorCol, cursorRow, false);
        }
        boolean singleCell = false;
        graphicsCtx.setColor(0, 0, 0);
        graphicsCtx.drawLine(cursorCol * cellWidth + 4, cursorRow * cellHeight + 4, cellWidth + cursorCol * cellWidth - 4, cellHeight + cursorRow * cellHeight - 4);
        graphicsCtx.drawLine(cellWidth + cursorCol * cellWidth - 4, cursorRow * cellHeight + 4, cursorCol * cellWidth + 4, cellHeight + cursorRow * cellHeight - 4);
        // 7. Without an active selection, outline the group under the cursor

        if (tools.selectedIndex == -1) {
            // lastGroupSize is left over from an earlier call when the cursor cell is empty, hence
            // the second check. A lone cell (size 0) gets the cursor-cell outline instead.
            if (lastGroupSize > 1 && grid[cursorRow][cursorCol] != 0) {
                // 8. Boundary tracing — draw the outer edges of the group
                int row3 = 0;
                while (row3 < rows) {
                    int col3 = 0;
                    while (col3 < visibleCols) {
                        if (marked[row3][col3]) {
                            // Top edge — first row or cell above not in the group
                            boolean topEdge = false;
                            if (row3 == 0) {
                                topEdge = true;
                            } else if (!marked[row3 - 1][col3]) {
                                topEdge = true;
                            }
                            if (topEdge) {
                                graphicsCtx.drawLine(col3 * cellWidth, row3 * cellHeight, (col3 + 1) * cellWidth, row3 * cellHeight);
                                // 9. Track the extreme edge points used to
                                // place the score bubble
                                if (col3 * cellWidth < nearX) {
                                    nearX = col3 * cellWidth;
                                    yAtMinX = row3 * cellHeight;
                                }
                                // <= here, unlike the other edges, lets later top edges in the
                                // same row replace xAtMinY. It ends at the rightmost top-edge cell
                                // of the group's top row.
                                if (row3 * cellHeight <= nearY) {
                                    nearY = row3 * cellHeight;
                                    xAtMinY = col3 * cellWidth;
                                }
                                if (col3 * cellWidth > farRight) {
                                    farRight = col3 * cellWidth;
                                    yAtMaxX = row3 * cellHeight;
                                }
                                if (row3 * cellHeight > maxY) {
                                    maxY = row3 * cellHeight;
                                    xAtMaxY = col3 * cellWidth;
                                }
                            }
                            // Bottom edge
                            boolean bottomEdge = false;
                            if (row3 == rows - 1) {
                                bottomEdge = true;
                            } else if (!marked[row3 + 1][col3]) {
                                bottomEdge = true;
                            }
                            if (bottomEdge) {
                                graphicsCtx.drawLine(col3 * cellWidth, (row3 + 1) * cellHeight, (col3 + 1) * cellWidth, (row3 + 1) * cellHeight);
                                if (col3 * cellWidth < nearX) {
                                    nearX = col3 * cellWidth;
                                    yAtMinX = (row3 + 1) * cellHeight;
                                }
                                if ((row3 + 1) * cellHeight < nearY) {
                                    nearY = (row3 + 1) * cellHeight;
                                    xAtMinY = col3 * cellWidth;
                                }
                                if (col3 * cellWidth > farRight) {
                                    farRight = col3 * cellWidth;
                                    yAtMaxX = (row3 + 1) * cellHeight;
                                }
                                if ((row3 + 1) * cellHeight > maxY) {
                                    maxY = (row3 + 1) * cellHeight;
                                    xAtMaxY = col3 * cellWidth;
                                }
                            }
                            // Left edge
                            boolean leftEdge = false;
                            if (col3 == 0) {
                                leftEdge = true;
                            } else if (!marked[row3][col3 - 1]) {
                                leftEdge = true;
                            }
                            if (leftEdge) {
                                graphicsCtx.drawLine(col3 * cellWidth, row3 * cellHeight, col3 * cellWidth, (row3 + 1) * cellHeight);
                                if (col3 * cellWidth < nearX) {
                                    nearX = col3 * cellWidth;
                                    yAtMinX = row3 * cellHeight;
                                }
                                if (row3 * cellHeight < nearY) {
                                    nearY = row3 * cellHeight;
                                    xAtMinY = col3 * cellWidth;
                                }
                                if (col3 * cellWidth > farRight) {
                                    farRight = col3 * cellWidth;
                                    yAtMaxX = row3 * cellHeight;
                                }
                                if (row3 * cellHeight > maxY) {
                                    maxY = row3 * cellHeight;
                                    xAtMaxY = col3 * cellWidth;
                                }
                            }
                            // Right edge
                            boolean rightEdge = false;
                            if (col3 == visibleCols - 1) {
                                rightEdge = true;
                            } else if (!marked[row3][col3 + 1]) {
                                rightEdge = true;
                            }
                            if (rightEdge) {
                                graphicsCtx.drawLine((col3 + 1) * cellWidth, row3 * cellHeight, (col3 + 1) * cellWidth, (row3 + 1) * cellHeight);
                                if ((col3 + 1) * cellWidth < nearX) {
                                    nearX = (col3 + 1) * cellWidth;
                                    yAtMinX = row3 * cellHeight;
                                }
                                if (row3 * cellHeight < nearY) {
                                    nearY = row3 * cellHeight;
                                    xAtMinY = (col3 + 1) * cellWidth;
                                }
                                if ((col3 + 1) * cellWidth > farRight) {
                                    farRight = (col3 + 1) * cellWidth;
                                    yAtMaxX = row3 * cellHeight;
                                }
                                if (row3 * cellHeight > maxY) {
                                    maxY = row3 * cellHeight;
                                    xAtMaxY = (col3 + 1) * cellWidth;
                                }
                            }
                        }
                        col3++;
                    }
                    row3++;
                }
            } else {
                // 10. No group — outline the cursor cell
                graphicsCtx.drawRect(cursorCol * cellWidth, cursorRow * cellHeight, cellWidth, cellHeight);
                singleCell = true;
            }
        }

        // 11. Score-number placement algorithm
        // Try four candidate anchor points in order of preference,
        // then fall back to the topmost point of the group
        int scoreX = nearX;
        int scoreY = yAtMinX;
        String scoreText = null;
        int scoreWidth = 0;
        int scoreHeight = 0;
        // Runs only when the group outline above was drawn.
        if (!singleCell && tools.selectedIndex == -1) {
            // Pre-compute bounds for collision avoidance
            int boardWidthPx = cols * cellWidth - 2;
            int boardHeightPx = rows * cellHeight - 2;
            // Shows what committing this group would add to score, e.g. a 5-cell group shows 25.
            int showScore = lastGroupSize * lastGroupSize;
            scoreText = Integer.toString(showScore);
            scoreWidth = 0;
            int digit = 0;
            while (digit < scoreText.length()) {
                scoreWidth += boldFont.charWidth(scoreText.charAt(digit));
                digit++;
            }
            scoreHeight = boldFont.getHeight();
            // Candidate A: MinX, MinX_y
            scoreX = nearX - scoreWidth;
            scoreY = yAtMinX - (scoreHeight + 3);
            if (scoreX < 0 || scoreY < 0) {
                // Candidate B: MinY_x, MinY
                scoreX = xAtMinY - scoreWidth;
                scoreY = nearY - (scoreHeight + 3);
                if (scoreX < 0 || scoreY < 0) {
                    // Candidate C: MaxX, MaxX_y
                    scoreX = farRight;
                    scoreY = yAtMaxX - (scoreHeight + 3);
                    if (scoreX < 0 || scoreY < 0 || scoreX + scoreWidth >= boardWidthPx || scoreY >= boardHeightPx) {
                        // Candidate D: MaxY_x, MaxY
                        scoreX = xAtMaxY - scoreWidth;
                        scoreY = maxY - (scoreHeight + 3);
                        if (scoreY >= boardHeightPx) {
                            // 12. Fall back to the topmost point, one cell
                            // higher if possible
                            scoreX = xAtMinY;
                            scoreY = nearY;
                            if (nearY >= cellHeight) {
                                scoreY = nearY - cellHeight;
                            }
                        }
                    }
                }
            }
            // Last resort when x is still negative: the lowest-right corner, moved back by the
            // text width plus a cell and up 1.5 cells if past the board. With cellHeight 15 that
            // is 22 px.
            if (scoreX < 0) {
                scoreX = farRight;
                scoreY = maxY;
                if (scoreX >= boardWidthPx || scoreY >= boardHeightPx) {
                    scoreX -= scoreWidth + cellWidth;
                    scoreY -= cellHeight * 3 / 2;
                }
            }
            // 13. Draw the score number background and text
            graphicsCtx.setColor(0, 0, 0);
            graphicsCtx.drawRect(scoreX, scoreY, scoreWidth, scoreHeight + 2);
            graphicsCtx.setColor(255, 255, 225);
            graphicsCtx.fillRoundRect(scoreX - 5, scoreY, scoreWidth + 10, boldFont.getHeight(), 10, 10);
            graphicsCtx.setColor(0, 0, 0);
            graphicsCtx.drawRoundRect(scoreX - 5, scoreY, scoreWidth + 10, boldFont.getHeight(), 10, 10);
            graphicsCtx.setColor(0, 0, 0);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            graphicsCtx.drawString(Integer.toString(showScore), scoreX, scoreY + 2, 20);
        }
        // 14. Restore translation and render the score display
        graphicsCtx.translate(-graphicsCtx.getTranslateX(), -graphicsCtx.getTranslateY());
        graphicsCtx.setColor(0, 0, 0);
        graphicsCtx.setFont(smallFont);
        // L shows level, which counts columns on the board as well as those still waiting.
        graphicsCtx.drawString(new StringBuffer().append("Score: ").append(score).append("   L: ").append(level).toString(), 4, 1, 20);
        // Separator line between the score display and the board
        graphicsCtx.drawLine(0, topOffset - 2, cols * cellWidth + 5, topOffset - 2);
    }

    // Fills the board with random tile colours from the stored seed.
    public final void randomizeGrid() {
        // A new Random restarts the sequence from seed, so repeated calls give the same board;
        // refillBoard then continues drawing from this Random.
        random = new Random(seed);
        int row = 0;
        while (row < rows) {
            int col = 0;
            while (col < cols) {
                // The absolute value is taken after the modulo, so it lies in 0..colorCount-1
                // before adding 1; with 6 colours the result is 1..6.
                grid[row][col] = 1 + Math.abs(random.nextInt() % colorCount);
                col++;
            }
            row++;
        }
    }

    /**
     * Must run before each popGroup; resetting the queue also drops any leftover entries.
     */
    final void clearMarks() {
        // Reset marked, visited and queue for new group analysis
        int y = 0;
        while (y < this.rows) {
            int x = 0;
            while (x < this.cols) {
                visited[y][x] = false;
                marked[y][x] = false;
                x++;
            }
            y++;
        }
        queueSize = 0;
        queueHead = 0;
    }
}
