/*
 * Projects 2D points through a column-major 4x4 matrix, with an optional perspective divide, and
 * widens bounds, read as minX, maxX, minY, maxY, to cover each result.
 */
package unnamed;

public final class ProjectionBounds {
    public final boolean perspective;
    public final double[] matrix;
    public final double[] bounds;

    public ProjectionBounds(boolean perspective, double[] matrix, double[] bounds) {
        this.perspective = perspective;
        this.matrix = matrix;
        this.bounds = bounds;
    }

    /**
     * Example with no perspective and an identity matrix: bounds 0,1,0,1 and point (2,3) set maxX
     * to 2 and maxY to 3. Because of the else-if, a point moves at most one end per axis.
     */
    public final void expandBounds(double screenX, double screenY) {
        double w;
        if (!this.perspective) {
            w = 1.0d;
        } else {
            w = 1.0d / ((screenX * this.matrix[3]) + (screenY * this.matrix[7]) + this.matrix[15]);
        }
        double newX = ((this.matrix[4] * screenY) + (this.matrix[0] * screenX) + this.matrix[12]) * w;
        double newY = ((this.matrix[5] * screenY) + (this.matrix[1] * screenX) + this.matrix[13]) * w;
        double minX = this.bounds[0];
        if (newX < minX) {
            this.bounds[0] = newX;
        } else if (newX > this.bounds[1]) {
            this.bounds[1] = newX;
        }
        double minY = this.bounds[2];
        if (newY < minY) {
            this.bounds[2] = newY;
        } else if (newY > this.bounds[3]) {
            this.bounds[3] = newY;
        }
    }
}
