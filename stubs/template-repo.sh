#!/usr/bin/env bash
# Stand-in for the template's git server, which can't be reached here: commits stubs/template into the
# bare repository target/stubs/TouchlabDocusaurusOssTemplate.git. The git setting
# url.file://<project>/target/stubs/.insteadOf=https://git.example/templates/ points the code's URL at it.
set -e
cd "$(dirname "$0")/.."
rm -rf target/stubs && mkdir -p target/stubs && cp -r stubs/template target/stubs/work
git -C target/stubs/work init -q
git -C target/stubs/work add -A
git -C target/stubs/work -c user.name=stub -c user.email=stub@localhost commit -qm template
git clone -q --bare target/stubs/work target/stubs/TouchlabDocusaurusOssTemplate.git
