import java.util.Random;

/**
 * Created once by GameCanvas before any particle spawns. Its constructor seeds the random source
 * that all particles share.
 */
public final class Bootstrap {
	public Bootstrap() {
		Particle.random = new Random(System.currentTimeMillis());
	}
}
