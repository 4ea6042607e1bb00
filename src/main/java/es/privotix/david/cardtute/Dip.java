package es.privotix.david.cardtute;

// Class Dip
// Calculate dips (android screen real density)
public class Dip {

        /**
         * Sizes are written against a 320x480 reference and scaled to the real screen.
         */
        final int HEIGHT_REFERENCE = 480; // Screen default vertical resolution will be used to keep proportions between x and y coordinates
        final int WIDTH_REFERENCE = 320; // Screen default horizontal resolution will be used to keep proportions between x and y coordinates
        // Physical configuration of the grid on the screen (# of squares)
        // cells: column = x; rows = y
        final int BOARD_CELLS_X = 10;
        final int BOARD_CELLS_Y = 15;

        private int screenHeight, screenWidth;

        // Screen height, width in density pixels
        public Dip(int height, int width) {
                // The stored size is the given size plus this padding, and the setters add the
                // same padding. getScreenHeight therefore returns the padded value.
                this.screenHeight = height+5; // needs some slack
                this.screenWidth = width+10;
        }

        // Evaluates screen aspect ratio to determine if it is a 4/3 screen
        public boolean isScreen43() {

                // The ratio is height over width. Anything below 1.4, including landscape screens,
                // is treated as 4/3.
                float aspectRatio = getAspectRatio();
                // Screen is 4/3 somehwere between 1.3 and 1.4
                return (aspectRatio < 1.4f);
        }//


        // Evaluates screen height to determine if it is higher resolution screen
        public boolean isHighResolution() {
                // a height of 800 or above is considered a high resolution screen
                return (screenHeight >= 800);
        }//


        // Determing aspect ratio of screen to detect if it's 4/3 or not
        // for aspect ratio less than 1.4 it is 4/3, otherwise is normal screen
        public float getAspectRatio() {
                float aspectRatio = (float) this.screenHeight/(float) this.screenWidth;
                return aspectRatio;
        }//

        /** Calculates real pixels taking into account that we are using a system where
         * we have defined a certain density however depending on the screen density
         * the result could be different
         *
         * @param number number of density pixel (performance) to translate to real density pixel
         *               (depending on the screen)
         * @return number of real density pixel to use
         */
        public int getDipHeight(int number) {
                // Multiplying before dividing avoids truncating small values. For example, on a
                // padded height of 965, 28 units gives 965*28/480 = 56.
                int result = this.screenHeight*number / HEIGHT_REFERENCE;
                // since 4/3 screen is shorter adjust by multiplying 80%
                if (isScreen43())
                        result = (int)(result*0.80f);
                return result;
        }//

        /**
         * On a 4/3 screen both axes shrink by 20%, so proportions between x and y are kept.
         */
        public int getDipWidth(int number) {
                int result = this.screenWidth*number / WIDTH_REFERENCE;
                // since 4/3 screen is shorter adjust by multiplying 80%
                if (isScreen43())
                        result = (int)(result*0.80f);
                return result;
        }//

        public int getScreenHeight() {
                return screenHeight;
        }//

        public void setScreenHeight(int h) {
                this.screenHeight = h + 5;
        }//

        public int getScreenWidth() {
                return screenWidth;
        }//

        public void setScreenWidth(int w) {
                this.screenWidth = w + 10;
        }//
}
