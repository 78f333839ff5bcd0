package renriria;

/**
 * Java side of the app's camera surface, handed to the constructors of its capture callbacks.
 */
public class Camera2Surface {
}
