package Main;

import javax.microedition.lcdui.Graphics;

public final class Viewport 
{
	private static int screenWidth;
    private static int screenHeight;
   
    private static final int noColor = -1;
    private static int tintCurrent = noColor;

    private static int triangleColor,
                       triangleTargetColor,
                       triangleSpeed;

    private static int[][][] triangles;

    private static int stripeHeight,
                       stripeOffset;

    private static int[] stripeColors;
    private static int stripeSpacing,
                       stripeScrollSpeed;
   
    public static void setScreenSize(int w, int h)
    {
    	Viewport.screenWidth = w;
    	Viewport.screenHeight = h;
    }

    /**
     * The colour fades from startColor toward targetColor. The size is copied from setScreenSize,
     * so that must be called first.
     */
    public static void initTriangles(int startColor, int targetColor, int speed)
    {
    	triangleColor = startColor;
    	triangleTargetColor = targetColor;
        triangleSpeed = speed;
      
        final int canvasW = screenWidth;
        final int canvasH = screenHeight;

        // Four triangles of three (x, y) vertices. Triangles 0 and 1 split the screen along one
        // diagonal and 2 and 3 along the other, so each pair covers the whole screen.
        triangles = new int[4][3][2];

        // top left
        triangles[ 0 ][ 0 ][ 0 ] = 0;
        triangles[ 0 ][ 0 ][ 1 ] = 0;
        triangles[ 0 ][ 1 ][ 0 ] = canvasW;
        triangles[ 0 ][ 1 ][ 1 ] = 0;
        triangles[ 0 ][ 2 ][ 0 ] = 0;
        triangles[ 0 ][ 2 ][ 1 ] = canvasH;

        // bottom right
        triangles[ 1 ][ 0 ][ 0 ] = canvasW;
        triangles[ 1 ][ 0 ][ 1 ] = 0;
        triangles[ 1 ][ 1 ][ 0 ] = canvasW;
        triangles[ 1 ][ 1 ][ 1 ] = canvasH;
        triangles[ 1 ][ 2 ][ 0 ] = 0;
        triangles[ 1 ][ 2 ][ 1 ] = canvasH;

        // bottom left
        triangles[ 2 ][ 0 ][ 0 ] = canvasW;
        triangles[ 2 ][ 0 ][ 1 ] = canvasH;
        triangles[ 2 ][ 1 ][ 0 ] = 0;
        triangles[ 2 ][ 1 ][ 1 ] = canvasH;
        triangles[ 2 ][ 2 ][ 0 ] = 0;
        triangles[ 2 ][ 2 ][ 1 ] = 0;

        // top right
        triangles[ 3 ][ 0 ][ 0 ] = 0;
        triangles[ 3 ][ 0 ][ 1 ] = 0;
        triangles[ 3 ][ 1 ][ 0 ] = canvasW;
        triangles[ 3 ][ 1 ][ 1 ] = 0;
        triangles[ 3 ][ 2 ][ 0 ] = canvasW;
        triangles[ 3 ][ 2 ][ 1 ] = canvasH;
    }
   
    /**
	 * Procesa la animación de los triángulos del fondo fade.
	 * @return boolean true si la animación ha terminado, false en caso contrario.
	 */
    public static boolean updateTriangles(Graphics dc)
    {
        boolean done = false;

        triangleColor = GameCanvas.blendColor( triangleColor, triangleTargetColor, 2 );
        dc.setColor(triangleColor);

        dc.fillTriangle(triangles[0][0][0],triangles[0][0][1], 
                triangles[0][1][0],triangles[0][1][1], 
                triangles[0][2][0],triangles[0][2][1] );

        dc.fillTriangle( triangles[1][0][0],triangles[1][0][1], 
                triangles[1][1][0],triangles[1][1][1], 
                triangles[1][2][0],triangles[1][2][1] );

        dc.fillTriangle(triangles[2][0][0],triangles[2][0][1], 
                triangles[2][1][0],triangles[2][1][1], 
                triangles[2][2][0],triangles[2][2][1] );

        dc.fillTriangle(triangles[3][0][0],triangles[3][0][1], 
                triangles[3][1][0],triangles[3][1][1], 
                triangles[3][2][0],triangles[3][2][1] );

        // Each triangle moves one vertex by triangleSpeed per call and collapses toward an edge: 0
        // toward the top, 1 toward the bottom, 2 toward the left and 3 toward the right.
        triangles[0][2][1] -= triangleSpeed;
        triangles[1][0][1] += triangleSpeed;
        triangles[2][0][0] -= triangleSpeed;
        triangles[3][0][0] += triangleSpeed;

        // see if they're all off-screen
        if(triangles[0][2][1] < 0 && triangles[2][0][0] < 0) {
            done = true;
        }

        if(done) {
            // After the array is dropped, initTriangles must run again before the next
            // updateTriangles.
            triangles = null;
        }

        return done;
    }

    /**
	 * Inicia el fondo de animación de rayas.
	 */
    public static void initStripes(int stripeSize, int spacing, int speed, int color0, int color1, int color2)
    {
        stripeHeight = stripeSize;
        stripeSpacing = spacing;
        stripeOffset = 0;

        stripeColors = new int[ 3 ];
        stripeColors[ 0 ] = color0;
        stripeColors[ 1 ] = color1;
        stripeColors[ 2 ] = color2;

        stripeScrollSpeed = speed;
    }

    public static void drawStripes(Graphics dc)
    {
        if(stripeColors == null) return;

        dc.setColor(stripeColors[0]);
        dc.fillRect(0, 0, Viewport.screenWidth, Viewport.screenHeight);

        // Rows are drawn at 1.5 times i, so they sit 1.5 * stripeSpacing apart. stripeSpacing must
        // be positive, and stripeHeight must be at least 8 so the inner step is non-zero.
        for(int i = -stripeOffset; i < Viewport.screenHeight + stripeOffset; i += stripeSpacing )
        {
            int color = stripeColors[1];

            // Each stripe is a stack of bands that narrow by stripeHeight/8 and blend toward
            // color2. With stripeHeight 16, the widths are 16, 14 … 4, giving 7 bands.
            for(int j = stripeHeight; j > (stripeHeight / 8); j -= (stripeHeight / 8)) {
                dc.setColor(color);
                dc.fillRect(0, i + (i>>1) - (j>>1), Viewport.screenWidth, j);
                color = GameCanvas.blendColor( color, stripeColors[ 2 ], 6 );
            }
        }

        // Wrapping by the screen height keeps stripeOffset bounded.
        if(stripeOffset > Viewport.screenHeight)
           stripeOffset -= Viewport.screenHeight;
        stripeOffset += stripeScrollSpeed;
    }

    /**
	 * Procesa la animación de fade_out de fondo.
	 * @return boolean true si la animación ha terminado, false en caso contrario.
	 */
    public static boolean fadeOut(Graphics dc,int color)
    {
    	// Alpha starts at 0 and rises by 0x11 per call. The 16th call draws 0xFF and returns true,
    	// then resets to noColor so the next fade starts transparent again. color supplies the RGB
    	// bits.
    	boolean done = false;
	        
		//es cero cuando aun no se añadio el filtro de pantalla negro
		if(tintCurrent == noColor) tintCurrent = 0;
		
		// A full-screen buffer is allocated on every call, sized from GameCanvas rather than
		// Viewport.
		int[] rgb = new int[GameCanvas.screenWidth * GameCanvas.screenHeight];
	    for( int i = 0 ; i < rgb.length ; ++i ) 
	    {
	        rgb[i] = tintCurrent | color;
	    }
	
	    if(tintCurrent == 0xff000000) 
	    {
	        done = true;
	        tintCurrent = noColor;
	    } 
	    else 
	    {
	        tintCurrent += 0x11000000;
	    }
	
	    dc.drawRGB(rgb, 0, GameCanvas.screenWidth, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true);
    	
        return done;
    }
}
