package v;

/**
 * The value type stored under ConfigReader.CAMERA_CONFIG.
 */
public interface CameraConfig {
}
