package app.ride.muddle;

/**
 * Speed filtering limits, with defaults set by OptimizerConfig.
 */
public class SpeedProfile {
    public int windowSize;
    public double maxSpeed;
    public double baseSpeed;
    public double climbLimit;
    public double descentLimit;
    public double accelLimit;
    public double brakeLimit;
}
