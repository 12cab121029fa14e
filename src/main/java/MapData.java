/**
 * The town, 20 x 20 cells of 16 pixels. Each day starts at row 14, column 17. Layer values are
 * indexes + 1 into GameData's image arrays (0 empty); collisionData is 0 free, 1 blocked, 2 free
 * and a place for the thugs, and -1 to -10 the places, numbered '1' to '9' and '0' on the plan.
 */
public class MapData {

    /**
     * X border trees, H houses, T trees, '.' road, ',' grass, digits the doors of the places.
     */
    private static final String[] PLAN = {
        "XXXXXXXXXXXXXXXXXXXX",
        "X,,,,,,,,,,,,,,,,,,X",
        "X,HHH,HHH,HHH,HHH,,X",
        "X,H1H,H2H,H3H,H4H,,X",
        "X..................X",
        "X.,,,,,,,,,,,,,,,,.X",
        "X.,HHH,HHH,HHH,,,,.X",
        "X.,H5H,H6H,H7H,,9,.X",
        "X..................X",
        "X.,,,,,,,,,,,,,,,,.X",
        "X.,HHH,HHH,TTT,TT,.X",
        "X.,H8H,H0H,TTT,TT,.X",
        "X..................X",
        "X,,,,,,,,,,,,,,,,,,X",
        "X,,TT,,,,,,,,,,,,.,X",
        "X,,TT,,,,,,,,,,,,,,X",
        "X,,,,,,,TTTT,,,,,,,X",
        "X,,,,,,,TTTT,,,,,,,X",
        "X,,,,,,,,,,,,,,,,,,X",
        "XXXXXXXXXXXXXXXXXXXX"
    };

    /**
     * Each layer is indexed [row][col]. The constructor fills all four from PLAN, and any cell it
     * never sets keeps the array default 0.
     */
    int[][] groundData = new int[20][20];
    int[][] objectData = new int[20][20];
    int[][] overData = new int[20][20];
    /**
     * A digit cell holds the negative scene id, so the door marked '5' at row 7, column 4 holds
     * -5, the martial hall.
     */
    int[][] collisionData = new int[20][20];
    /**
     * Rows are the directions up, right, down and left; columns the four walk frames.
     */
    int[][] spriteData = {{0, 1, 0, 1}, {2, 3, 2, 3}, {4, 5, 4, 5}, {6, 7, 6, 7}};

    public MapData() {
        for (int row = 0; row < 20; ++row) {
            for (int col = 0; col < 20; ++col) {
                // Each PLAN character sets all four layers at once. Houses, trees and the border
                // all sit on grass ground 1, since only '.' (2) and digits (3) differ.
                char cell = PLAN[row].charAt(col);
                // Ground tiles: 1 grass, 2 road, 3 door. Objects: 1 house, 2 tree. Over: 1 treetop.
                this.groundData[row][col] = cell == '.' ? 2 : cell >= '0' && cell <= '9' ? 3 : 1;
                if (cell == 'H') {
                    this.objectData[row][col] = 1;
                    this.collisionData[row][col] = 1;
                } else if (cell == 'X' || cell == 'T') {
                    this.objectData[row][col] = 2;
                    // Border and inner trees both block and both draw tree object 2, but only the
                    // inner 'T' trees get a treetop on the over layer.
                    this.overData[row][col] = cell == 'T' ? 1 : 0;
                    this.collisionData[row][col] = 1;
                } else if (cell == ',') {
                    this.collisionData[row][col] = 2;
                } else if (cell >= '1' && cell <= '9') {
                    // '0' - '5' is 48 - 53 = -5, so each digit from 1 to 9 becomes its own
                    // negative.
                    this.collisionData[row][col] = '0' - cell;
                } else if (cell == '0') {
                    // '0' is mapped on its own, because '0' - '0' would give 0, a free cell.
                    this.collisionData[row][col] = -10;
                }
            }
        }
    }
}
