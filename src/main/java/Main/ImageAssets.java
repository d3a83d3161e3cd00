package Main;

/**
 * resourceCount is imageFiles.length plus six extra resources; with the six entries listed it
 * comes to 12.
 */
public final class ImageAssets 
{
	//archivos animados
	public static final String[] animationFiles = new String[]{
		"/title",
		"/girl" ,
		"/fondoBarra.anu",
		"/slotsEnergia.anu", 
		"/ballsNumbers.anu",
		"/buttom.anu"	
	};
	
	//archivos normales
	public static final String[] imageFiles = new String[]{
			
		"/title"
		, "/girl"
		, "/barraenergia.png"
		, "/slotsEnergia.png"
		, "/numbers.png"
		, "/animacionBoton_"
		
	};
	
	//agregamos el sumarle 6 a los recursos extras
	public static final int resourceCount = imageFiles.length+6;
}
