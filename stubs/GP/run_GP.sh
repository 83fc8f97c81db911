#!/usr/bin/env python3
# Stand-in for the MATLAB Gaussian-process script run_GP.sh, which cannot be had here.
# Usage: run_GP.sh <runtime dir> <gpData> <test.gp file> <fBest> <result file>
# The runtime dir (the MATLAB runtime) is not used. gpData lines are "prediction index:value ...",
# test lines "label index:value ..." whose label is not used. It fits a Gaussian process with an
# RBF kernel and a little noise to gpData and writes to the result file the 0-based index of the
# test row with the highest expected improvement over fBest.
import math
import sys

LENGTH_SCALE = 1.0
NOISE = 0.01


def read_rows(path):
    targets, rows = [], []
    with open(path) as f:
        for line in f:
            tokens = line.split()
            if not tokens:
                continue
            targets.append(float(tokens[0]))
            rows.append({int(k): float(v) for k, v in (t.split(":", 1) for t in tokens[1:])})
    return targets, rows


def kernel(a, b):
    distance = sum((a.get(k, 0.0) - b.get(k, 0.0)) ** 2 for k in set(a) | set(b))
    return math.exp(-distance / (2 * LENGTH_SCALE ** 2))


def cholesky(matrix):
    n = len(matrix)
    lower = [[0.0] * n for _ in range(n)]
    for i in range(n):
        for j in range(i + 1):
            s = matrix[i][j] - sum(lower[i][k] * lower[j][k] for k in range(j))
            lower[i][j] = math.sqrt(s) if i == j else s / lower[j][j]
    return lower


def solve_lower(lower, b):
    x = []
    for i, row in enumerate(lower):
        x.append((b[i] - sum(row[k] * x[k] for k in range(i))) / row[i])
    return x


def solve_upper(lower, b):
    n = len(lower)
    x = [0.0] * n
    for i in reversed(range(n)):
        x[i] = (b[i] - sum(lower[k][i] * x[k] for k in range(i + 1, n))) / lower[i][i]
    return x


def main(runtime, gp_data, test_file, f_best, result):
    targets, rows = read_rows(gp_data)
    _, tests = read_rows(test_file)
    mean = sum(targets) / len(targets)
    scale = math.sqrt(sum((y - mean) ** 2 for y in targets) / len(targets)) or 1.0
    y = [(t - mean) / scale for t in targets]
    best = (float(f_best) - mean) / scale

    lower = cholesky([[kernel(a, b) + (NOISE if i == j else 0.0) for j, b in enumerate(rows)]
                      for i, a in enumerate(rows)])
    alpha = solve_upper(lower, solve_lower(lower, y))

    best_index, best_improvement = 0, -1.0
    for index, x in enumerate(tests):
        k = [kernel(x, r) for r in rows]
        mu = sum(a * b for a, b in zip(k, alpha))
        v = solve_lower(lower, k)
        sigma = math.sqrt(max(1.0 - sum(e * e for e in v), 0.0))
        if sigma > 0:
            z = (mu - best) / sigma
            improvement = (mu - best) * 0.5 * (1 + math.erf(z / math.sqrt(2))) \
                + sigma * math.exp(-z * z / 2) / math.sqrt(2 * math.pi)
        else:
            improvement = max(mu - best, 0.0)
        if improvement > best_improvement:
            best_index, best_improvement = index, improvement
    with open(result, "w") as f:
        f.write("%d\n" % best_index)
    print("Highest expected improvement %r at test row %d" % (best_improvement, best_index))


if __name__ == "__main__":
    main(*sys.argv[1:6])
